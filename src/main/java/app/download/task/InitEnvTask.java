/*
 * Stores the given Activity as XDDownload's shared context and then initializes the download
 * environment, so mContext is set before initDownloadEnv runs.
 */
package app.download.task;

import android.app.Activity;

import app.download.util.Logger;
import com.xd.ro.download.XDDownload;

public final class InitEnvTask implements Runnable {

    public final Activity activity;
    @Override
    public void run() {
        Logger.debug(XDDownload.TAG, "onCreate");
        XDDownload.mContext = activity;
        XDDownload.initDownloadEnv();
    }

    public InitEnvTask(Activity activity) {
        this.activity = activity;
    }
}
