/*
 * Handles a finished extraction on callbackPool. It drops the TaskInfo from unzippingTasks and
 * posts a what=131584 message with the zip path and URL. It then starts the next queued unzip and
 * checks whether everything has finished.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Message;

/**
 * 解压完成回调
 */
public class UnzipSuccessTask implements Runnable {

    public final BaseTask task;
    public final DownloadManager.UnzipCallback owner;

    public UnzipSuccessTask(DownloadManager.UnzipCallback owner, BaseTask t) {
        this.owner = owner;
        task = t;
    }

    @Override
    public void run() {
        Message mv = Message.obtain();
        DownloadManager.TaskInfo info = task.taskInfo;
        // Removing the entry first frees the one slot that startUnzipTasks requires before it
        // starts another extraction.
        DownloadManager.getUnzippingTasks(owner.manager).remove(info);
        mv.what = 131584;
        Bundle data = new Bundle();
        data.putString("ZIPFILEPATH", info.zipFilePath);
        data.putString("DOWNLOADURL",info.downloadUrl);
        mv.setData(data);
        DownloadManager.getHandler(owner.manager).sendMessage(mv);
        //开始干别的
        owner.manager.startUnzipTasks();
        //检测是否全部完成了
        DownloadManager.runCheckAllFinished(owner.manager);
    }
}
