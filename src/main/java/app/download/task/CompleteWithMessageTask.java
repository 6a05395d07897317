/*
 * When run, looks up the download handler of the given service and passes it the task id and
 * message through complete; all three values are fixed at construction.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class CompleteWithMessageTask implements Runnable {

    public final DownloadService service;
    public final String taskId;
    public final String message;

    public CompleteWithMessageTask(DownloadService service, String taskId, String message) {
        this.service = service;
        this.taskId = taskId;
        this.message = message;
    }

    public void run() {
        DownloadService.getDownloadHandler(service).complete(taskId, message);
    }
}
