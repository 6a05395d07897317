/*
 * Receives the bind result for DownloadService. On connect it submits a ServiceBindTask with the
 * binder to DownloadManager's callbackPool, so service setup runs as a pooled task rather than
 * inside the callback. On disconnect it clears XDDownload's bound flag and service reference.
 */
package app.download.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.download.util.Logger;
import com.xd.ro.download.XDDownload;

public final class DownloadServiceConnection implements ServiceConnection {


    public DownloadServiceConnection(){

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.debug(XDDownload.TAG,"onServiceDisconnected");
        XDDownload.mBound = false;
        XDDownload.mService = null;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(XDDownload.TAG,"onServiceConnected");
        DownloadManager.callbackPool.submit(new ServiceBindTask(this,service));

    }
}
