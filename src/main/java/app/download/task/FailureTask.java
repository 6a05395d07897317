package app.download.task;

import com.xd.ro.download.DownloadService;

/**
 * Reports a download failure to the download handler. responseCode is passed along unchanged with the
 * error code and message.
 */
public class FailureTask implements Runnable {

    public final DownloadService service;
    public final String taskId;
    public final int errorCode;
    public final String errorMessage;
    public final int responseCode;

    public FailureTask(DownloadService service, String taskId, int errorCode, String errorMessage, int responseCode) {
        this.service = service;
        this.taskId = taskId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.responseCode = responseCode;
    }

    public void run() {
        DownloadService.getDownloadHandler(service).failure(taskId, errorCode, errorMessage,responseCode);
    }
}
