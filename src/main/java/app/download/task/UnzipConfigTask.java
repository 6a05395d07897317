/*
 * Saves both unzip flags in XDDownload and pushes them to the service when one is bound; without a
 * service, ServiceBindTask applies the saved flags once binding finishes.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

public final class UnzipConfigTask implements Runnable {

    public final boolean unzipEnabled;
    public final boolean withUnzip;

    @Override
    public void run() {
        XDDownload.enableUnzip = unzipEnabled;
        XDDownload.downloadWithUnzip = withUnzip;
        if (XDDownload.mService != null){
            XDDownload.mService.configureFlags(XDDownload.enableUnzip,XDDownload.downloadWithUnzip);
        }
    }

    public UnzipConfigTask(boolean unzipEnabled, boolean withUnzip) {
        this.unzipEnabled = unzipEnabled;
        this.withUnzip = withUnzip;
    }
}
