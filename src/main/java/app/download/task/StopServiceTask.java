/*
 * Runnable that tears down XDDownload's shared state. It flags the service to stop, unbinds it if
 * bound and unregisters the network callback. It then clears every static reference, empties both
 * info collections and resets the start flags and the sleep time.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

import app.download.util.Logger;

public final class StopServiceTask implements Runnable {
    public StopServiceTask(){};
    public void run() {
        Logger.debug(XDDownload.TAG, "stopDownloadService");
        if(XDDownload.mService != null) {
            XDDownload.mService.setStopService(true);
        }
        if (XDDownload.mBound) {
            // Unbind from the service
            XDDownload.mContext.unbindService(XDDownload.sc);
            XDDownload.mBound = false;
        }
        if(XDDownload.netMonitor != null){
            XDDownload.netMonitor.connectivityManager
                    .unregisterNetworkCallback(XDDownload.netMonitor);
        }
        // Because these are nulled after unbinding, a later SetHandlersTask finds no service and
        // calls startService again.
        XDDownload.mService = null;
        XDDownload.netMonitor = null;
        XDDownload.sc = null;
        XDDownload.downloadDirPath = null;
        XDDownload.unzipDirPath = null;
        XDDownload.downloadhandler = null;
        XDDownload.unzipHandler = null;

        if(XDDownload.downloadInfos != null){
            XDDownload.downloadInfos.clear();
        }

        if(XDDownload.unzipInfos != null){
            XDDownload.unzipInfos.clear();
        }

        XDDownload.START_UNZIP = false;
        XDDownload.START_DOWNLOAD = false;
        XDDownload.DlSleepTime = -1;
    }
}
