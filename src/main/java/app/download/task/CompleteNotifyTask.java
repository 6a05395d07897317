package app.download.task;

import android.os.Bundle;
import android.os.Message;

import app.download.util.Logger;

/**
 * Sends message 32896 with the URL in obj. The bundle's DOWNLOADURL and ZIPFILEPATH are empty, so
 * the URL must be read from obj.
 */
public class CompleteNotifyTask implements Runnable {
    public final DownloadManager.DownloadCallback owner;
    public final String url;

    public CompleteNotifyTask(DownloadManager.DownloadCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        Logger.info(DownloadManager.getTag(owner.manager), "download done!");
        Message msg = Message.obtain();
        msg.what = 32896;
        msg.obj = url;
        Bundle bundle = new Bundle();
        bundle.putString("DOWNLOADURL", "");
        bundle.putString("ZIPFILEPATH", "");
        msg.setData(bundle);
        DownloadManager.getHandler(owner.manager).sendMessage(msg);
    }
}
