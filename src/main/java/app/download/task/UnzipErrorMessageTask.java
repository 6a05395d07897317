/*
 * Carries the final unzip outcome from checkAllFinished to the manager's Handler as a what=1052672
 * message, whose UNZIPERROR string is the first failed unzip's message or empty.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Message;

/**
* 解压失败消息回调
*/
public class UnzipErrorMessageTask implements Runnable{
    public final DownloadManager.UnzipCallback owner;
    public final String errorMessage;
    public UnzipErrorMessageTask(DownloadManager.UnzipCallback owner, String errorMessage) {
        this.owner = owner;
        this.errorMessage = errorMessage;
    }
    @Override
    public void run() {
        Message itemMsg = Message.obtain();
        itemMsg.what = 1052672;
        Bundle itemData = new Bundle();
        itemData.putString("UNZIPERROR", errorMessage);
        itemMsg.setData(itemData);
        DownloadManager.getHandler(owner.manager).sendMessage(itemMsg);
    }
}
