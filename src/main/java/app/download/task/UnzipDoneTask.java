/*
 * When run, tells the unzip handler of the captured service that unzipping is done; no task id is
 * passed.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class UnzipDoneTask implements Runnable {

    public final DownloadService service;

    public UnzipDoneTask(DownloadService service) {
        this.service = service;
    }

    public void run() {
        DownloadService.getUnzipHandler(service).unzipDone();
    }
}
