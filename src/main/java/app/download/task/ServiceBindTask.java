/*
 * Finishes binding by taking the DownloadService from the local binder and marking it bound in
 * XDDownload. It then replays what XDDownload collected before the service existed: download
 * configuration, handlers, queued download and unzip infos, start requests, unzip flags and thread
 * limits.
 */
package app.download.task;

import android.os.IBinder;

import com.xd.ro.download.DownloadService;
import com.xd.ro.download.XDDownload;

public class ServiceBindTask implements Runnable {

    public final IBinder binder;
    @Override
    public void run() {
        // The cast requires the binder to be DownloadService's LocalBinder.
        XDDownload.mService = ((DownloadService.LocalBinder) binder).getService();
        XDDownload.mBound = true;
        if(XDDownload.downloadDirPath != null){
            XDDownload.mService.configureDownload(XDDownload.totalSize, XDDownload.downloadedSize, XDDownload.downloadDirPath, XDDownload.unzipDirPath);
        }
        if(XDDownload.downloadhandler != null){
            XDDownload.mService.setDownloadHandler(XDDownload.downloadhandler);
            XDDownload.mService.setUnzipHandler(XDDownload.unzipHandler);
        }
        // Queued infos are added, then cleared, so a later bind does not add them again.
        if(XDDownload.downloadInfos.size() != 0){
            for (int i = 0;i < XDDownload.downloadInfos.size();i++){
                XDDownload.mService.addDownloadTask(XDDownload.downloadInfos.get(i));
            }
            XDDownload.downloadInfos.clear();
        }
        if(XDDownload.unzipInfos.size()  != 0){
            for (int i = 0;i < XDDownload.unzipInfos.size();i++){
                XDDownload.mService.addUnzipTask(XDDownload.unzipInfos.get(i));
            }
            XDDownload.unzipInfos.clear();
        }
        // The start flags are not reset here, so a later bind starts again while they remain set.
        if (XDDownload.START_UNZIP){
            XDDownload.mService.startUnzip();
        }
        if(XDDownload.START_DOWNLOAD){
            XDDownload.mService.startDownload();
        }
        XDDownload.mService.configureFlags(XDDownload.enableUnzip, XDDownload.downloadWithUnzip);
        XDDownload.mService.setMaxThreadCount(XDDownload.maxCountDownloadTh, XDDownload.DlSleepTime);

    }

    /**
     * The connection argument is not stored; only the binder is kept.
     */
    public ServiceBindTask(DownloadServiceConnection h,IBinder binder) {

        this.binder = binder;
    }
}
