package app.download.task;

import com.xd.ro.download.XDDownload;

public final class ResumeDownloadTask implements  Runnable {
    @Override
    public void run(){
        if(XDDownload.mService != null){
            XDDownload.mService.startDownload();
        } else {
            // Remembered so ServiceBindTask calls startDownload once a service is bound.
            XDDownload.START_DOWNLOAD = true;
        }
    }
}
