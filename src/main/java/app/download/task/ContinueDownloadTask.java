/*
 * Runnable that logs, then asks the shared XDDownload service to resume downloading; it does
 * nothing while no service is held.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

import app.download.util.Logger;

public final class ContinueDownloadTask implements Runnable {
    public ContinueDownloadTask(){};
    public void run() {
        Logger.debug(XDDownload.TAG, "continueDownload");
        if(XDDownload.mService != null) {
            XDDownload.mService.resumeDownload();
        }
    }
}
