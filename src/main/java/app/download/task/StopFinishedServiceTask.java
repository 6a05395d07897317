/*
 * Stops the download service only when one is bound and reports foreground mode; otherwise nothing
 * happens.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

public final class StopFinishedServiceTask implements  Runnable {
    @Override
    public void run(){
        if (XDDownload.mService != null && XDDownload.mService.getForegroundMode()) {
            XDDownload.stopDownloadService();
        }
    }
}
