package app.download.task;

import android.os.Bundle;
import android.os.Message;

import app.download.util.Logger;

/**
 * Sends message 32896 with the error message in obj (null or empty when no download failed). The
 * bundle's DOWNLOADURL and ZIPFILEPATH are empty.
 */
public class CompleteNotifyTask implements Runnable {
    public final DownloadManager.DownloadCallback owner;
    public final String errorMessage;

    public CompleteNotifyTask(DownloadManager.DownloadCallback owner, String errorMessage) {
        this.owner = owner;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        Logger.info(DownloadManager.getTag(owner.manager), "download done!");
        Message msg = Message.obtain();
        msg.what = 32896;
        msg.obj = errorMessage;
        Bundle bundle = new Bundle();
        bundle.putString("DOWNLOADURL", "");
        bundle.putString("ZIPFILEPATH", "");
        msg.setData(bundle);
        DownloadManager.getHandler(owner.manager).sendMessage(msg);
    }
}
