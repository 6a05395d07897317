/*
 * When run, reports a progress value for taskId to the service's unzip handler. The value is fixed
 * at construction, so the report reflects that moment.
 */
package app.download.task;

import com.xd.ro.download.DownloadService;

public class ProgressTask implements Runnable {

    public final DownloadService service;
    public final String taskId;
    public final float progress;

    public ProgressTask(DownloadService service, String taskId, float progress) {
        this.service = service;
        this.taskId = taskId;
        this.progress = progress;
    }

    public void run() {
        DownloadService.getUnzipHandler(service).progress(taskId, progress);
    }
}
