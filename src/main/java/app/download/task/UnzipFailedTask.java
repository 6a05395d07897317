/*
 * Handles a failed extraction on callbackPool. It logs the failure and moves its TaskInfo from
 * unzippingTasks to unzipFailedTasks. It then posts a what=263168 message with errorScope in arg1
 * and the path, URL and error in the Bundle. Finally it starts the next unzip and checks for
 * overall completion.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Message;

import app.download.util.Logger;

/**
* 解压失败回调
*/
public class UnzipFailedTask implements Runnable{
    public final BaseTask task;
    public final DownloadManager.UnzipCallback owner;
    public UnzipFailedTask(DownloadManager.UnzipCallback owner, BaseTask t) {
        this.owner = owner;
        task = t;
    }
    @Override
    public void run() {
        DownloadManager.TaskInfo info = task.taskInfo;
        String path = info.zipFilePath;
        String msg = info.errorMessage;
        int responseCode = info.responseCode;
        int errorScope = info.errorScope;
        Logger.info(DownloadManager.getTag(owner.manager),"解压失败"+",path:"+path+";msg:"+msg+";responseCode:"+responseCode);
        Message mv = Message.obtain();
        mv.what = 263168;
        mv.arg1 = errorScope;
        Bundle data = new Bundle();
        data.putString("UNZIPERROR",msg);
        data.putString("ZIPFILEPATH",path);
        data.putString("DOWNLOADURL",info.downloadUrl);
        // This frees the single unzip slot; the failed entry's unzipPriority then holds back any
        // queued zip with a larger value in startUnzipTasks.
        DownloadManager.getUnzippingTasks(owner.manager).remove(task.taskInfo);
        DownloadManager.getUnzipFailedTasks(owner.manager).add(task.taskInfo);
        mv.setData(data);
        DownloadManager.getHandler(owner.manager).sendMessage(mv);
        //开始干别的
        owner.manager.startUnzipTasks();
        //检测是否全部完成了
        DownloadManager.runCheckAllFinished(owner.manager);
    }
}
