/*
 * Forwards an unzip progress event from callbackPool to notifyUnzipProgress, which throttles it;
 * the task must be an UnzipTask.
 */
package app.download.task;

/**
* 解压中进度回调
*/
public class UnzipProgressTask implements Runnable {
    public final BaseTask task;
    public final DownloadManager.UnzipCallback owner;

    public UnzipProgressTask(DownloadManager.UnzipCallback owner, BaseTask t) {
        this.owner = owner;
        task = t;
    }

    @Override
    public void run() {
        DownloadManager.reportUnzipProgress(owner.manager, (UnzipTask) task);
    }
}
