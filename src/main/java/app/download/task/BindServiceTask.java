/*
 * Initializes the service state through XDDownload, then binds the shared context to
 * DownloadService with BIND_AUTO_CREATE, so the service is created if it is not running;
 * XDDownload.sc receives the connection callbacks.
 */
package app.download.task;

import android.content.Context;
import android.content.Intent;

import com.xd.ro.download.DownloadService;
import com.xd.ro.download.XDDownload;

public final class BindServiceTask implements Runnable {

    @Override
    public void run() {
        XDDownload.initService();
        // Bind to DownloadService
        Intent intent = new Intent(XDDownload.mContext, DownloadService.class);
        XDDownload.mContext.bindService(intent, XDDownload.sc, Context.BIND_AUTO_CREATE);
    }
}
