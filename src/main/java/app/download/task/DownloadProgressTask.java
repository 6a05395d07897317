package app.download.task;

public class DownloadProgressTask implements Runnable {
    
    public final DownloadManager.DownloadCallback owner;
    public final BaseTask task;

    public DownloadProgressTask(DownloadManager.DownloadCallback owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Forwards progress to the manager. task must be a DownloadTask, or the cast throws
     * ClassCastException.
     */
    @Override
    public void run() {
        DownloadManager.reportDownloadProgress(owner.manager, (DownloadTask) task);
    }
}
