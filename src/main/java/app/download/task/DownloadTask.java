package app.download.task;

import com.xd.ro.download.XDDownload;

import app.download.util.Logger;

public final class DownloadTask implements Runnable {

    public final String taskId;
    public final String url;
    public final long fileSize;
    public final int threads;
    public final int retryCount;
    public final int timeout;


    @Override
    public void run() {
        Logger.debug(NetworkMonitor.TAG,"setNetTypeUserConfirm:"+ NetworkMonitor.networkType);
        // Records the network type when the download is requested. CellularFallbackTask compares
        // against this to detect a switch from wifi to cellular.
        NetworkMonitor.confirmedNetType = NetworkMonitor.networkType;
        if (XDDownload.mService != null){
            XDDownload.mService.addDownloadFile(taskId, url, fileSize, threads, retryCount, timeout);
        } else {
            // While unbound, the request is queued with the current downloadDirPath, not the one
            // at bind time.
            DownloadManager.TaskInfo tinfo = new DownloadManager.TaskInfo(taskId, url, fileSize, XDDownload.downloadDirPath,threads,retryCount,timeout);
            XDDownload.downloadInfos.add(tinfo);
        }
    }

    public DownloadTask(String taskId, String url, long fileSize, int threads,int retryCount,int timeout) {

        this.taskId = taskId;
        this.url = url;
        this.fileSize = fileSize;
        this.threads = threads;
        this.retryCount = retryCount;
        this.timeout = timeout;
    }

}
