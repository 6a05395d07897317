/*
 * Abstract base for units of work: taskName defaults to the concrete subclass's simple name, and
 * subclasses implement execute.
 */
package app.download.task;

public abstract class BaseTask {

    public String taskName;
    public boolean stopped;
    public DownloadManager.TaskInfo taskInfo;
    public int state;
    public int runCount;

    public BaseTask(){
        taskName = this.getClass().getSimpleName();
    }
    public abstract void execute();

}
