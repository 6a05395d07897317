package app.download.task;

import com.xd.ro.download.XDDownload;

public final class StartUnzipTask implements Runnable {

    @Override
    public void run(){
        if(XDDownload.mService != null){
            XDDownload.mService.startUnzip();
        } else {
            // Remembered so ServiceBindTask calls startUnzip once a service is bound.
            XDDownload.START_UNZIP = true;
        }
    }
}
