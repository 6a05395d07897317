/*
 * When run, notifies the download handler of the captured service that the download for taskId is
 * done.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class DownloadDoneTask implements Runnable {

    public final DownloadService service;
    public final String taskId;

    public DownloadDoneTask(DownloadService service, String taskId) {
        this.service = service;
        this.taskId = taskId;
    }

    public void run() {

        DownloadService.getDownloadHandler(service).downloadDone(taskId);
    }
}
