/*
 * Process-wide store of key/value records held in memory and persisted to recordFile as one
 * "key;value" line per entry. StartDownloadTask creates both collections and fills records from
 * the file. Keys queued in removedKeys are dropped from records by save, which then rewrites the
 * whole file.
 */
package app.download.task;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.download.util.Logger;

public class DownloadRecordStore {
    public String recordFile;
    public HashMap<String,String> records;
    public HashSet<String> removedKeys;
    public String logTag = DownloadRecordStore.class.getSimpleName();
    public static DownloadRecordStore instance;

    /**
     * Writes only when removedKeys is non-empty, so added records alone never trigger a rewrite.
     * On an I/O error removedKeys is not cleared, so the next save writes the file again.
     */
    public void save(){
        if ((removedKeys!=null)&&(!removedKeys.isEmpty())){
            Iterator<String> it = removedKeys.iterator();
            while(it.hasNext()){
                String k = it.next();
                if (records.containsKey(k)) records.remove(k);
            }

            try {
                // FileWriter without append truncates the file, so records must already hold every
                // entry that should survive.
                FileWriter fwriter = new FileWriter(recordFile );
                BufferedWriter bwriter = new BufferedWriter(fwriter);
                PrintWriter pwriter = new PrintWriter(bwriter);
                Iterator<Map.Entry<String,String>> rit = records.entrySet().iterator();
                while(rit.hasNext()){
                    Map.Entry<String,String> entry = rit.next();
                    pwriter.println(entry.getKey()+";"+entry.getValue());
                }
                pwriter.close();
                // PrintWriter keeps write errors to itself; one found here fails the save.
                if (pwriter.checkError()) throw new IOException("write failure: " + recordFile);
                bwriter.close();
                fwriter.close();
                removedKeys.clear();

            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(logTag, e.toString());
            }
        }
    }

    /**
     * Lazy singleton without synchronization; once created, every caller gets the same instance.
     */
    public static DownloadRecordStore getInstance(){
        if (instance == null){
            instance = new DownloadRecordStore();
        }
        return instance;
    }
}
