/*
 * Asks the bound service to redownload; does nothing while no service is bound.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

public final class ReDownloadTask implements Runnable {

    @Override
    public void run(){
        if(XDDownload.mService != null){
            XDDownload.mService.reDownload();
        }
    }
}
