/*
 * Extracts a zip archive into targetDir and reports each stage through a TaskListener. execute
 * first scans the entries to total their sizes, and for sourceType 1 it fails if any name is in
 * the set from loadFileSet. It then checks free space and makes a second pass: each entry is
 * resolved by resolveEntryFile, copied by writeStream and marked by recordEntry. Errors go into
 * taskInfo.errorMessage and errorScope, and the finally block picks finish or onFail. The stopped
 * flag ends both passes and the copy loop early.
 */
package app.download.task;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.download.util.FileUtils;
import app.download.util.Logger;

/*任务类: 将 zip 文件解压到目标目录
 * */
public class UnzipTask extends BaseTask {
    //总长度
    public long totalSize;

    //已解压的字节
    public long processedSize;
    public long extraBytes;

    /**
     * Destination root; resolveEntryFile rejects entries whose canonical path falls outside it.
     */
    public String targetDir;

    /**
     * execute and writeStream call it without a null check, so a null listener throws.
     */
    public TaskListener listener;
    /**
     * stopped starts false. Setting it true makes both zip loops and the copy loop stop early.
     */
    public UnzipTask(DownloadManager.TaskInfo _taskInfo, String _target,
                     TaskListener _listener){
        totalSize = 0;
        processedSize = 0;
        extraBytes = 0;
        taskInfo = _taskInfo;
        targetDir = _target;
        listener = _listener;
        stopped = false;
    }

    /**
     * True only for sourceType 1 names absent from records. Such entries are neither counted
     * nor extracted.
     */
    public final boolean isNewEntry(String name){
        // Uses the singleton's records map, the same map recordEntry checks before adding to
        // removedKeys.
        boolean hasEntry = DownloadRecordStore.getInstance().records.containsKey(name);
        return taskInfo.sourceType == 1 && !hasEntry;
    }

    /**
     * Sends a final progress callback, deletes the source zip, then reports finish; execute calls
     * it only after the record store has been saved and the sizes match.
     */
    public final void finish(){
        listener.onProgress(this);
        FileUtils.deleteFile(taskInfo.zipFilePath);
        listener.onFinish(this);
    }

    /**
     * Adds name once, and only if records knows it. Does nothing while removedKeys is null.
     */
    public final void recordEntry(String name){
        DownloadRecordStore store = DownloadRecordStore.getInstance();
        if (store.removedKeys != null) {
            HashMap<String, String> records = store.records;
            if (records != null && records.containsKey(name)
                    && !store.removedKeys.contains(name)) {
                store.removedKeys.add(name);
            }
        }
    }

    /**
     * Each early return comes after an onFail call, and the finally block of the extraction ends
     * in either finish or onFail.
     */
    @Override
    public void execute(){
        String msg;
        // onPrepare is sent only for sourceType 1, while onProgress is sent for every task before
        // any work starts.
        if(taskInfo.sourceType == 1)
            listener.onPrepare(this);

        listener.onProgress(this);

        boolean entriesValid = true;
        File zipFile = new File(taskInfo.zipFilePath);
        ZipEntry zEntry = null;
        String zEntryName = null;
        // A missing zip is only logged here; the existence check after the scan turns it into a
        // failure with scope 6.
        if (!zipFile.exists()) {
            msg = String.format("the zip file of %s not exists!",
                    taskInfo.zipFilePath);
            Logger.error(taskName, msg);
        }else{
            // The first pass extracts nothing: it sums uncompressed sizes into totalSize and lists
            // the names that will be extracted, and try-with-resources closes this ZipFile.
            try (ZipFile zf = new ZipFile(zipFile)) {
                Enumeration<?> entries = zf.entries();
                List<String> entryNames = new ArrayList<String>();

                while (entries.hasMoreElements() && !stopped) {
                    zEntry = (ZipEntry) entries.nextElement();
                    // Names are compared and recorded with every "Android/" removed, e.g.
                    // "Android/data/a.bin" becomes "data/a.bin"; replace removes all occurrences,
                    // not only a leading one.
                    zEntryName = zEntry.getName().replace("Android/","");
                    if (zEntry.isDirectory()) continue;
                    if(!isNewEntry(zEntryName)){
                        entryNames.add(zEntryName);
                        // The second pass adds the same getSize values to processedSize, so a
                        // complete run makes the two totals equal.
                        totalSize += zEntry.getSize();
                    }
                }
                // For sourceType 1, any listed name that also appears in loadFileSet marks the
                // archive invalid; the loop stops at the first match.
                if(taskInfo.sourceType == 1){
                    Set<String> updates = DownloadManager.getInstance().loadFileSet();
                    if(updates != null){
                        for(String name : entryNames){
                            if(updates.contains(name)){
                                entriesValid = false;
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any failure while opening or scanning the zip fails the task with scope 3, the
                // same scope used for extraction and copy errors.
                msg = new StringBuilder("retrieveZipInfos failure!")
                              .append(e.toString()).toString();
                Logger.error(taskName, msg);
                taskInfo.errorMessage = msg;
                taskInfo.errorScope = 3;
                listener.onFail(this);
                return;
            }
        }

        String zipFilePath = taskInfo.zipFilePath;
        if (!entriesValid) {
            msg = String.format("the file in zip:%s is using!", zipFilePath);
            Logger.error(taskName, msg);
            taskInfo.errorMessage = msg;
            taskInfo.errorScope = 12;
            listener.onFail(this);
            return;
        }

        File zf = new File(zipFilePath);
        if (!zf.exists()) {
            msg = String.format("the zip file of %s not exists!", zipFilePath);
            Logger.error(taskName, msg);
            taskInfo.errorMessage = msg;
            taskInfo.errorScope = 6;
            listener.onFail(this);
            return;
        }

        //解压后的大小之外再预留300MB
        long needSize = totalSize + 3*1024*1024*100L;
        StatFs sf = new StatFs(
                Environment.getExternalStorageDirectory().getAbsolutePath());
        // Because of >=, exactly equal free space also fails; -5 is the only negative scope this
        // task sets.
        if(needSize >= sf.getBlockSizeLong() * sf.getFreeBlocksLong()){
            msg = String.format("no enough free space for %s!", zipFilePath);
            Logger.error(taskName, msg);
            taskInfo.errorMessage = "no enough free space!";
            taskInfo.errorScope = -5;
            listener.onFail(this);
            return;
        }

        ZipFile zipFile1 = null;
        InputStream is = null;
        ZipEntry entryIn = null;
        Enumeration<?> enu = null;
        try {
            // The second pass opens the file without try-with-resources so the finally block can
            // both close it and decide the outcome.
            zipFile1 = new ZipFile(zf);
            enu = zipFile1.entries();

            while (enu.hasMoreElements() && !stopped) {
                entryIn = (ZipEntry) enu.nextElement();
                String eName = entryIn.getName().replace("Android/", "");
                if (entryIn.isDirectory()) continue;
                // Entries skipped here are exactly those left out of totalSize in the first pass,
                // which keeps the two sums comparable.
                if(isNewEntry(eName)) continue;

                // A null result means the entry resolved outside targetDir, and it is written to
                // Unzip_Default instead; that file is never deleted first and writeStream appends,
                // so several such entries pile up in it.
                File outFile = resolveEntryFile(entryIn);
                if(outFile == null){
                    outFile = new File(targetDir, "Unzip_Default");
                }
                is = zipFile1.getInputStream(entryIn);
                // A null stream is only logged; the entry adds nothing to processedSize, so unless
                // its size is zero the finally block fails the task with scope 4.
                if(is == null){
                    msg = String.format("\n unzip failure stream is null for %s", outFile);
                    Logger.error(taskName, msg);
                }else{
                    boolean okFlag = writeStream(is, outFile);
                    if(okFlag){
                        // processedSize grows by the entry's declared size, not by the bytes
                        // copied; a stop inside writeStream still returns true and counts the
                        // whole entry.
                        processedSize += entryIn.getSize();
                        is.close();
                    }else{
                        msg = new StringBuilder()
                                .append("unzip result falure!")
                                .append(" msg:").append(taskInfo.errorMessage).toString();
                        Logger.error(taskName, msg);
                        // break leaves the remaining entries untouched, and the errorMessage set
                        // in writeStream makes the finally block fail the task.
                        break;
                    }
                }
                // Reached after a successful copy or a null stream, but not after a failed write,
                // which breaks out first.
                recordEntry(eName);
            }
            zipFile1.close();
        }catch (java.io.IOException ioe){
            ioe.printStackTrace();
            taskInfo.errorMessage = ioe.toString();
            taskInfo.errorScope = 3;
        }catch (java.lang.NullPointerException nullExp){
            StringBuilder da = new StringBuilder();
            da.append("read NullPointException:");
            if(zipFile1 == null) da.append("zipFile is null;");
            if(enu == null) da.append("entries is null;");
            if(entryIn == null) da.append("zipEntry is null;");
            if(is == null) da.append("inputStream is null;");
            nullExp.printStackTrace();
            taskInfo.errorMessage = da.toString() + nullExp.toString();
            taskInfo.errorScope = 3;
        }catch (Exception e){
            e.printStackTrace();
            taskInfo.errorMessage = e.toString();
            taskInfo.errorScope = 3;
        }finally {
            try {
                if(is != null) is.close();
                if(zipFile1 != null) zipFile1.close();
            }catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                taskInfo.errorMessage = ioe.toString();
                taskInfo.errorScope = 3;
            }catch (Exception e1) {
                e1.printStackTrace();
                taskInfo.errorMessage = e1.toString();
                taskInfo.errorScope = 3;
            }
            // For example, a stop after 2 of 5 entries leaves no message while the sizes differ,
            // so scope 4 is set and onFail reports "unzip terminate or null!".
            if(taskInfo.errorMessage == null &&
                    processedSize != totalSize){
                taskInfo.errorScope = 4;
            }
            // Success needs both no error and matching sizes; only then is the record store saved,
            // before finish deletes the zip.
            if(taskInfo.errorMessage == null && processedSize == totalSize){
                DownloadRecordStore.getInstance().save();
                finish();
            }else{
                taskInfo.errorMessage = String.format("unzip terminate or %s!",
                        taskInfo.errorMessage);
                listener.onFail(this);
            }
        }
    }

    /**
     * Copies the stream into target through an 8 KB buffer, calling onProgress after each chunk.
     * It returns true while taskInfo.errorMessage is still null; each catch sets that message with
     * scope 3, and closeStreams runs in every case.
     */
    public final boolean writeStream(InputStream is, File target){

        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(is);
            // Append mode relies on resolveEntryFile having deleted any existing file; otherwise
            // new bytes would be added after old content.
            fos = new FileOutputStream(target, true);
            bos = new BufferedOutputStream(fos);

            byte[] buffer = new byte[8192];
            int len = bis.read(buffer);
            // read returns -1 at end of stream. The copy also stops once stopped is true.
            while (len > 0 && !stopped) {
                bos.write(buffer, 0, len);

                listener.onProgress(this);

                len = bis.read(buffer);
            }
        }catch (java.io.IOException ioe){
            ioe.printStackTrace();
            taskInfo.errorMessage = ioe.toString();
            taskInfo.errorScope = 3;
        }catch (java.lang.NullPointerException nullExp){
            StringBuilder da = new StringBuilder();
            da.append("write NullPointException:");
            if(target == null) da.append("destFile is null;");
            if(is == null) da.append("inputStream is null;");
            if(bis == null) da.append("bis is null;");
            if(fos == null) da.append("fos is null;");
            if(bos == null) da.append("bos is null;");
            nullExp.printStackTrace();
            taskInfo.errorMessage = da.toString() + nullExp.toString();
            taskInfo.errorScope = 3;
        }catch(Exception e){
            e.printStackTrace();
            taskInfo.errorMessage = e.toString();
            taskInfo.errorScope = 3;
        }finally {
            closeStreams(bis, fos, bos);
        }
        return taskInfo.errorMessage == null;
    }

    /**
     * Maps an entry to a File under targetDir using the raw entry name, with "Android/" kept,
     * unlike the names used for records. It returns null when the canonical path leaves targetDir,
     * e.g. "../x" under "/sd/out" resolves to "/sd/x". Otherwise it creates parent directories and
     * deletes any existing file. Every exception is swallowed, and the unchecked File is returned.
     */
    public final File resolveEntryFile(ZipEntry entryIn){
        String zOutputFileName = entryIn.getName();
        File zf;
        File outFile = null;
        try {
            zf = new File(targetDir, zOutputFileName);
            outFile = zf;

            String canPath = zf.getCanonicalPath();
            //拒绝指向目标目录之外的条目
            if (targetDir != null && !canPath.startsWith(
                    new File(targetDir).getCanonicalPath() + File.separator)) {
                return null;
            }
            //创建文件路径
            if (!zf.getParentFile().exists())
                zf.getParentFile().mkdirs();
            if (zf.exists()) zf.delete();
        }catch (java.io.IOException ioe){
            ioe.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }catch (Throwable fatal){
        }
        return outFile;
    }

    /**
     * Closes the output wrappers before the input, each in its own try so that a failure is only
     * logged and does not stop the others; closing bis also closes the entry stream that execute
     * passed in.
     */
    public final void closeStreams(BufferedInputStream bis, FileOutputStream fos, BufferedOutputStream bos){
        try {
            if (bos != null) bos.close();
        }catch (Exception e){
            String msg = new StringBuilder("tryCloseFileStream Exception:")
                    .append(e.toString()).toString();
            Logger.error(taskName, msg);
        }
        try {
            if (fos != null) fos.close();
        }catch (Exception e){
            String msg = new StringBuilder("tryCloseFileStream Exception:")
                    .append(e.toString()).toString();
            Logger.error(taskName, msg);
        }
        try {
            if (bis != null) bis.close();
        }catch (Exception e){
            String msg = new StringBuilder("tryCloseFileStream Exception:")
                    .append(e.toString()).toString();
            Logger.error(taskName, msg);
        }
    }
}
