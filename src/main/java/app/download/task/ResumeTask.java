package app.download.task;

public class ResumeTask implements Runnable {
    
    public final SettingsManager.DownloadCallback owner;
    public final BaseTask task;

    public ResumeTask(SettingsManager.DownloadCallback owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Forwards progress to the manager. task must be a DownloadTask2, or the cast throws
     * ClassCastException.
     */
    @Override
    public void run() {
        SettingsManager.reportDownloadProgress(owner.manager, (DownloadTask2) task);
    }
}
