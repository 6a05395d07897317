package app.download.task;

import com.xd.ro.download.XDDownload;

public final class AddZipInfoTask implements Runnable {

    public final String zipPath;
    public final String checkCode;
    public final int unzipPriority;
    public final int mergeType;

    @Override
    public void run(){
        // Passed to addUnzipFile when bound. Otherwise it is queued in unzipInfos for
        // ServiceBindTask to hand over on the next bind.
        if (XDDownload.mService != null){
            XDDownload.mService.addUnzipFile(zipPath,checkCode,unzipPriority,mergeType);
        } else {
            DownloadManager.TaskInfo tinfo = new DownloadManager.TaskInfo(zipPath,checkCode,unzipPriority,mergeType);
            XDDownload.unzipInfos.add(tinfo);
        }
    }

    public AddZipInfoTask(String zipPath, String checkCode, int unzipPriority, int mergeType) {
        this.zipPath = zipPath;
        this.checkCode = checkCode;
        this.unzipPriority = unzipPriority;
        this.mergeType = mergeType;
    }
}
