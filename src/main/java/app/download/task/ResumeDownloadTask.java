package app.download.task;

import com.xd.ro.download.XDDownload;

public final class ResumeDownloadTask implements  Runnable {
    @Override
    public void run(){
        if(XDDownload.mService != null){
            XDDownload.mService.stopTasks();
        } else {
            // Remembered so ServiceBindTask calls stopTasks once a service is bound.
            XDDownload.START_DOWNLOAD = true;
        }
    }
}
