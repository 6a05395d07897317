/*
 * Runnable that logs, then asks the shared XDDownload service to pause downloading; it does
 * nothing while no service is held.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

import app.download.util.Logger;

public final class PauseDownloadTask implements Runnable {
    public PauseDownloadTask(){};
    public void run() {
        Logger.debug(XDDownload.TAG, "pauseDownload");
        if(XDDownload.mService != null) {
            XDDownload.mService.pauseDownload();
        }
    }
}
