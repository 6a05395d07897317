/*
 * Queues one file download: run() records the current network type as the one the user confirmed,
 * then hands the request to the download service if it is bound, or else stores it in
 * downloadInfos.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

import app.download.util.Logger;

public final class AddDownloadInfoTask implements Runnable {

    public final String url;
    public final String checkCode;
    public final long size;
    public final int downloadPriority;
    public final int unzipPriority;
    public final int mergeType;


    @Override
    public void run() {
        Logger.debug(NetworkMonitor.TAG,"setNetTypeUserConfirm:"+ NetworkMonitor.networkType);
        // This runs on every call, bound or not, so confirmedNetType always follows the network
        // type at the latest add.
        NetworkMonitor.confirmedNetType = NetworkMonitor.networkType;
        if (XDDownload.mService != null){
            XDDownload.mService.addDownloadFile(url, checkCode, size, downloadPriority, unzipPriority, mergeType);
        } else {
            // An unbound request keeps XDDownload.downloadDirPath as it is now, not as it is when
            // the service binds.
            DownloadManager.TaskInfo tinfo = new DownloadManager.TaskInfo(url, checkCode, size, XDDownload.downloadDirPath,downloadPriority,unzipPriority,mergeType);
            XDDownload.downloadInfos.add(tinfo);
        }
    }

    public AddDownloadInfoTask(String url, String checkCode, long size, int downloadPriority,int unzipPriority,int mergeType) {

        this.url = url;
        this.checkCode = checkCode;
        this.size = size;
        this.downloadPriority = downloadPriority;
        this.unzipPriority = unzipPriority;
        this.mergeType = mergeType;
    }

}
