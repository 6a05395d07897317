/*
 * Defers a finished download from DownloadCallback.onFinish onto the single callbackPool thread,
 * so notifyDownloadFinish's queue and byte updates run in submission order with other callbacks.
 */
package app.download.task;

public class DownloadFinishTask implements Runnable {
    
    public final DownloadManager.DownloadCallback owner;
    public final BaseTask task;

    public DownloadFinishTask(DownloadManager.DownloadCallback owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Completes the task through the manager.
     */
    @Override
    public void run() {
        DownloadManager.reportDownloadFinish(owner.manager, task);
    }
}
