/*
 * Runnable that carries a download handler and an unzip handler and, when run, stores both in
 * XDDownload's static fields. It then either starts the service or passes the handlers to the
 * running service.
 */
package app.download.task;

import com.xd.ro.download.DownloadHandlerForCSharp;
import com.xd.ro.download.UnzipHandlerForCSharp;
import com.xd.ro.download.XDDownload;

public final class SetHandlersTask implements Runnable {
    public  final DownloadHandlerForCSharp downloadHandler;
    public  final UnzipHandlerForCSharp unzipHandler;

    public SetHandlersTask(DownloadHandlerForCSharp _downloadHandler,
                           UnzipHandlerForCSharp _unzipHandler){
        downloadHandler = _downloadHandler;
        unzipHandler = _unzipHandler;
    };

    public void run() {
        XDDownload.downloadhandler = downloadHandler;
        XDDownload.unzipHandler = unzipHandler;

        // When no service exists yet, only startService is called, so here the handlers are kept
        // just in the static fields.
        if(XDDownload.mService == null){
            XDDownload.startService();
        }else if(XDDownload.mService != null){
            XDDownload.mService.setDownloadHandler(XDDownload.downloadhandler);
            XDDownload.mService.setUnzipHandler(XDDownload.unzipHandler);
        }
    }
}
