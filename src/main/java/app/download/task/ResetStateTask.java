/*
 * errorMessage must be cleared because DownloadTask treats any non-null message as failure;
 * execute then reruns the task synchronously on the caller's thread.
 */
package app.download.task;

/**
 * 清空任务信息中的大小和错误状态，然后重新执行任务
 */
public class ResetStateTask implements Runnable {

    public final BaseTask task;
    @Override
    public void run() {
        task.taskInfo.totalSize = 0;
        task.taskInfo.errorMessage = null;
        task.taskInfo.errorScope = 0;
        task.taskInfo.loadedSize = 0;
        task.taskInfo.responseCode = 0;
        task.execute();
    }

    public ResetStateTask(BaseTask task) {

        this.task = task;
    }
}
