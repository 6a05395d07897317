/*
 * When run, hands taskId to the complete method of the unzip handler obtained from the service
 * captured at construction.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class CompleteTask implements Runnable {

    public final DownloadService service;
    public final String taskId;

    public CompleteTask(DownloadService service, String taskId) {
        this.service = service;
        this.taskId = taskId;
    }

    public void run() {
        DownloadService.getUnzipHandler(service).complete(taskId);
    }
}
