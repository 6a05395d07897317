package app.download.task;

import com.xd.ro.download.XDDownload;

public final class UnzipTask2 implements Runnable {

    public final String zipPath;
    public final String targetDir;
    public final int type;
    public final int minFree;

    @Override
    public void run(){
        // Passed to addUnzipFile when bound. Otherwise it is queued in unzipInfos for
        // ServiceBindTask to hand over on the next bind.
        if (XDDownload.mService != null){
            XDDownload.mService.addUnzipFile(zipPath,targetDir,type,minFree);
        } else {
            DownloadManager.TaskInfo tinfo = new DownloadManager.TaskInfo(zipPath,targetDir,type,minFree);
            XDDownload.unzipInfos.add(tinfo);
        }
    }

    public UnzipTask2(String zipPath, String targetDir, int type, int minFree) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.type = type;
        this.minFree = minFree;
    }
}
