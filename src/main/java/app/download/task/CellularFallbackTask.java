/*
 * Delayed follow-up to a socket failure in DownloadTask that reports the failure to the task's
 * listener. It first sets errorScope to 10 when the network type confirmed earlier was wifi (1)
 * and the current one is cellular (0).
 */
package app.download.task;

import app.download.util.Logger;

public class CellularFallbackTask implements Runnable {
    public final DownloadTask task;

    @Override
    public void run() {
        Logger.debug(NetworkMonitor.TAG,"isWifiChToCelllular:"+ NetworkMonitor.networkType +"getNetTypeUserConfirm:"+ NetworkMonitor.getConfirmedNetType());
        boolean isWifiChToCelllular = NetworkMonitor.getConfirmedNetType() == 1 && NetworkMonitor.networkType == 0;
        if (isWifiChToCelllular) {
            task.taskInfo.errorScope = 10;
        }
        task.callback.onFail(task);
    }

    public CellularFallbackTask(DownloadTask task) {
        this.task = task;
    }
}
