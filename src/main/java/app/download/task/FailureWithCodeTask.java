/*
 * When run, passes taskId, message and errorCode, in that order, to the failure method of the
 * unzip handler obtained from the service.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class FailureWithCodeTask implements Runnable {

    public final DownloadService service;
    public final String taskId;
    public final String message;
    public final int errorCode;

    public FailureWithCodeTask(DownloadService service, String taskId, String message, int errorCode) {
        this.service = service;
        this.taskId = taskId;
        this.message = message;
        this.errorCode = errorCode;
    }

    public void run() {
        DownloadService.getUnzipHandler(service).failure(taskId, message, errorCode);
    }
}
