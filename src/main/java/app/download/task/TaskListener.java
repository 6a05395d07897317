/*
 * Callbacks that a BaseTask invokes as it prepares, reports progress, finishes or fails.
 */
package app.download.task;

//对应用下载或解压操作的监听
public interface TaskListener {
    public void onPrepare(BaseTask _task);
    public void onFinish(BaseTask _task);
    public void onFail(BaseTask _task);
    public void onProgress(BaseTask _task);
}
