/*
 * Loads the record file into DownloadRecordStore, then starts or reconfigures the download
 * service. Existing collections are emptied and reused, then each "key;value" line fills records.
 * The paths and sizes go into XDDownload statics, and either startService is called or the bound
 * service is reconfigured with them.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public final class StartDownloadTask implements Runnable {

    public final String recordPath;
    public final String downloadDir;
    public final String unzipDir;
    public final long totalSize;
    public final long downloadedSize;

    @Override
    public void run() {
        DownloadRecordStore drs = DownloadRecordStore.getInstance();
        drs.recordFile = recordPath;
        // records and removedKeys are created together, so a non-null records means removedKeys
        // exists too.
        if(drs.records != null){
            drs.records.clear();
            drs.removedKeys.clear();
        } else {
            drs.records = new HashMap<String,String>();
            drs.removedKeys = new HashSet<>();
        }
        File rccFile = new File(drs.recordFile);
        if(rccFile.exists()){
            try (BufferedReader breader = new BufferedReader(new FileReader(recordPath ))) {
                drs.recordFile = recordPath;
                String line;
                while((line=breader.readLine()) != null) {
                    // split drops trailing empty strings, so "key;" yields one item and is
                    // skipped; extra fields are ignored, so "a;b;c" stores a to b.
                    String items[] = line.split(";");
                    // For a duplicate key the first line in the file wins.
                    if ((items.length >= 2)&&(!drs.records.containsKey(items[0]))){
                        drs.records.put(items[0],items[1]);
                    }

                }
            } catch (FileNotFoundException e) {
                // On a read failure the lines already loaded are kept and the service is still
                // started or configured.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The statics are set before startService so ServiceBindTask can pass them to
        // configureDownload once the bind completes.
        XDDownload.downloadDirPath = downloadDir;
        XDDownload.unzipDirPath = unzipDir;
        XDDownload.totalSize = totalSize;
        XDDownload.downloadedSize = downloadedSize;
        if(XDDownload.mService == null){
            XDDownload.startService();
        } else if(XDDownload.mService != null){
            XDDownload.mService.configureDownload(XDDownload.totalSize, XDDownload.downloadedSize, XDDownload.downloadDirPath, XDDownload.unzipDirPath);
        }
    }

    public StartDownloadTask(String recordPath, String downloadDir, String unzipDir, long totalSize, long downloadedSize) {
        this.recordPath = recordPath;
        this.downloadDir = downloadDir;
        this.unzipDir = unzipDir;
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
    }
}
