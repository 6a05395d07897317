/*
 * Reports one failed download to the manager's handler as message 4112 and updates the manager's
 * shared state. The task's TaskInfo supplies the error message, scope, response code and URL,
 * which go into the message body, arg1, arg2 and the bundle. Before the message is sent, the
 * TaskInfo is marked downloaded, recorded in failedDownloads and the task is dropped from the
 * running tasks. Afterwards, more downloads start unless the manager is paused, and the all-done
 * check runs last.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Message;

import app.download.util.Logger;

public class FailureNotifyTask implements Runnable {
    public final DownloadManager.DownloadCallback owner;
    public final BaseTask task;

    public FailureNotifyTask(DownloadManager.DownloadCallback owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        DownloadManager.TaskInfo downloadInfo = task.taskInfo;
        // Pairs are split by "|&$|" and key from value by "&:&", e.g.
        // "errorMsg&:&timeout|&$|errorScope&:&2|&$|responseCode&:&404|&$|downloadUrl&:&u".
        String msgBody = String.format(
                "errorMsg&:&%s|&$|errorScope&:&%d|&$|responseCode&:&%d|&$|downloadUrl&:&%s",
                downloadInfo.errorMessage,
                downloadInfo.errorScope,
                downloadInfo.responseCode,
                downloadInfo.downloadUrl
                );
        int responseCode = downloadInfo.responseCode;
        int errorScope = downloadInfo.errorScope;
        Logger.info(DownloadManager.getTag(owner.manager), new StringBuilder("下载失败,url:")
                .append(downloadInfo.downloadUrl).append(";msg:")
                .append(msgBody).append(";responseCode:").append(responseCode).toString());
        msg.what = 4112;
        msg.obj = msgBody;
        // Scope and code are also sent as integers, so a receiver can read them without parsing
        // the string.
        msg.arg1 = errorScope;
        msg.arg2 = responseCode;
        Bundle bundle = new Bundle();
        bundle.putString("DOWNLOADURL", downloadInfo.downloadUrl);
        bundle.putString("ZIPFILEPATH", "");
        msg.setData(bundle);
        
        DownloadManager.markDownloaded(owner.manager, downloadInfo);
        
        // 添加失败的任务
        DownloadManager manager = owner.manager;
        String url = downloadInfo.downloadUrl;
        Logger.info(manager.TAG, "addFailureDownload");
        // Keyed by download URL. A URL that already failed keeps its first TaskInfo.
        if (!manager.failedDownloads.containsKey(url)) {
            manager.failedDownloads.put(url, downloadInfo);
        }
        
        // 停止下载工作
        DownloadManager.getRunningTasks(owner.manager).remove(task);
        
        // 发送通知, 告诉主线程，我这边下载失败
        DownloadManager.getHandler(owner.manager).sendMessage(msg);
        
        // 开始下一个下载
        if (!manager.paused) {
            // The failed task is already removed from the running tasks before this call.
            manager.startDownloadTasks();
        }
        
        // 如果下载完成了，告诉执行下载完成
        DownloadManager.runCheckAllDownloadDone(owner.manager);
    }

}
