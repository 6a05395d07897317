/*
 * Stores the thread limit and per-buffer sleep time in XDDownload so ServiceBindTask can apply
 * them on a later bind, and applies them at once when a service is already bound.
 */
package app.download.task;

import com.xd.ro.download.XDDownload;

public final class ThreadConfigTask implements Runnable {

    public final int maxThreads;
    public final int sleepTime;

    @Override
    public void run() {
        XDDownload.maxCountDownloadTh = maxThreads;
        XDDownload.DlSleepTime = sleepTime;
        if (XDDownload.mService != null){
            XDDownload.mService.setMaxThreadCount(XDDownload.maxCountDownloadTh, XDDownload.DlSleepTime);
        }
    }

    public ThreadConfigTask(int maxThreads, int sleepTime) {
        this.maxThreads = maxThreads;
        this.sleepTime = sleepTime;
    }
}
