package app.download.task;

import android.os.Bundle;
import android.os.Message;

/**
 * Sends message 16448, on which the service starts its foreground notification. It has no obj and
 * empty URL and path strings, so it names no particular download.
 */
public class StartNotificationTask implements Runnable {
    public final DownloadManager.DownloadCallback owner;

    public StartNotificationTask(DownloadManager.DownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.what = 16448;
        Bundle bundle = new Bundle();
        bundle.putString("DOWNLOADURL", "");
        bundle.putString("ZIPFILEPATH", "");
        msg.setData(bundle);
        DownloadManager.getHandler(owner.manager).sendMessage(msg);
    }
}
