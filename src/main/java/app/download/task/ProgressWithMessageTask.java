/*
 * When run, forwards taskId, a progress value and a message to the download handler obtained from
 * the service. All values are captured at construction, so the task can be handed to another
 * thread unchanged.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class ProgressWithMessageTask implements Runnable {

    public final DownloadService service;
    public final String taskId;
    public final float progress;
    public final String message;

    public ProgressWithMessageTask(DownloadService service, String taskId, float progress, String message) {
        this.service = service;
        this.taskId = taskId;
        this.progress = progress;
        this.message = message;
    }

    public void run() {
        DownloadService.getDownloadHandler(service).progress(taskId, progress,message);
    }
}
