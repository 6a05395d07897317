package app.download.task;

public class ResumeTask implements Runnable {
    
    public final DownloadManager.DownloadCallback owner;
    public final BaseTask task;

    public ResumeTask(DownloadManager.DownloadCallback owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Forwards progress to the manager. task must be a DownloadTask2, or the cast throws
     * ClassCastException.
     */
    @Override
    public void run() {
        DownloadManager.reportDownloadProgress(owner.manager, (DownloadTask2) task);
    }
}
