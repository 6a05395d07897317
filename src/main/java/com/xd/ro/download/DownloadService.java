/*
 * Bound Android service that lets a client drive the shared DownloadManager and get progress and
 * completion reports back. onCreate creates the MessageHandler and loads the notification tip
 * strings by resource name. configureDownload then has to pass that handler to the manager before
 * startDownload or startUnzip, or the manager has nowhere to report. Each handled message code
 * goes to one notify method, which submits a task built with this service to
 * DownloadManager.callbackPool. Some notify methods also update the notification, which exists
 * only while notificationBuilder is non-null. The foregroundMode and showProgressNotify flags are
 * reset when downloads are added and set by the done notifications, and they decide whether unzip
 * progress is shown.
 */
package com.xd.ro.download;

import app.download.task.CompleteTask;
import app.download.task.CompleteWithMessageTask;
import app.download.task.DownloadDoneTask;
import app.download.task.FailureTask;
import app.download.task.FailureWithCodeTask;
import app.download.task.ProgressTask;
import app.download.task.ProgressWithMessageTask;
import app.download.task.DownloadManager;
import app.download.task.UnzipDoneTask;

import app.download.util.Logger;
import android.text.TextUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;

/**
 * Bound service around the DownloadManager singleton. It turns the manager's handler messages into
 * tasks on DownloadManager.callbackPool for the Unity-side handlers, and mirrors progress in one
 * notification with id 2056.
 */
public class DownloadService extends Service {


    /**
     * Taken from DownloadManager.getInstance() in onCreate, so it is shared with any other code
     * using the same singleton.
     */
    public DownloadManager downloadManager;
    /**
     * Created in onCreate with the no-argument Handler constructor, so messages are handled on the
     * thread that ran onCreate.
     */
    public MessageHandler handler;

    /**
     * Null means no notification is showing; every notify method checks it before touching the
     * notification.
     */
    public Notification.Builder notificationBuilder;
    public NotificationManager notificationManager;

    /**
     * The same binder object is returned to every client, and getService hands them this service
     * instance.
     */
    public final IBinder binder = new LocalBinder();

    public String tag = DownloadService.class.getSimpleName();

    // unity回调的接口
    public DownloadHandlerForCSharp downloadHandler;
    public UnzipHandlerForCSharp unzipHandler;

    // 通知提示文字
    public String downloadingTip;
    public String unzipingTip;
    public String allDoneTip;
    public String partialDoneTip;
    public String unzipFailureTip;
    public String downloadDoneTip;


    public void pauseDownload() {
        downloadManager.pauseDownload();
    }

    /**
     * Both reDownload and resumeDownload call retryAllDownloads, so the two behave the same.
     */
    public void reDownload() {
        downloadManager.retryAllDownloads();
    }

    public void resumeDownload() {
        downloadManager.retryAllDownloads();
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public static DownloadHandlerForCSharp getDownloadHandler(DownloadService service) {
        return service.downloadHandler;
    }

    public static UnzipHandlerForCSharp getUnzipHandler(DownloadService service) {
        return service.unzipHandler;
    }

    /**
     * Creates the download folder if missing and deletes any existing file-list file there before
     * a new run. It also wires handler into the manager, which the reporting path depends on.
     */
    public void configureDownload(long totalSize, long preloadedSize, String downloadDir, String unzipDir) {
        downloadManager.downloadDir = downloadDir;
        File fDownDir = new File(downloadManager.downloadDir);
        if (!fDownDir.exists()) {
            fDownDir.mkdirs();
        }

        File fZipsFile = new File(downloadManager.downloadDir, downloadManager.fileListName);
        if(fZipsFile.exists()) {
            fZipsFile.delete();
        }

        downloadManager.unzipDir = unzipDir;
        downloadManager.handler = handler;
        downloadManager.preloadedSize = preloadedSize;
        downloadManager.totalSize = totalSize;
    }

    public void configureFlags(boolean autoStartUnzipTask, boolean priorityMode) {
        downloadManager.autoStart = autoStartUnzipTask;
        downloadManager.priorityMode = priorityMode;
    }

    /**
     * Adding a download resets both notification flags to false, so unzip progress stays out of
     * the notification until notifyDownloadAllDone turns it on again.
     */
    public void addDownloadFile(String url, String checkCode, long size, int downloadPriority, int unzipPriority, int mergeType) {
        downloadManager.addDownloadFile(url, checkCode, size, downloadPriority, unzipPriority, mergeType);
        setForegroundMode(false);
        setShowProgressNotify(false);
    }

    public void addUnzipFile(String path, String checkCode, int unzipPriority, int mergeType) {
        downloadManager.addUnzipFile(path, checkCode, unzipPriority, mergeType);
    }

    public void addDownloadTask(DownloadManager.TaskInfo taskInfo) {
        downloadManager.addDownloadTask(taskInfo);
        setForegroundMode(false);
        setShowProgressNotify(false);
    }

    public void addUnzipTask(DownloadManager.TaskInfo taskInfo) {
        downloadManager.addUnzipTask(taskInfo);
    }


    public void setDownloadHandler(DownloadHandlerForCSharp handler) {
        downloadHandler = handler;
    }

    public void setUnzipHandler(UnzipHandlerForCSharp _unzipHandler) {
        unzipHandler = _unzipHandler;
    }

    /**
     * Set true by notifyAllDone when unzipping ends without error, and false by adds, failures and
     * partial completion; callers read it through getForegroundMode.
     */
    public void setForegroundMode(boolean mode){
        foregroundMode = mode;
    }

    public boolean foregroundMode = false;
    public boolean getForegroundMode(){
        return foregroundMode;
    }



    public void setMaxThreadCount(int maxThreads, int sleepTime) {
        downloadManager.maxConcurrent = maxThreads;
        downloadManager.sleepTime = sleepTime;
    }

    /**
     * Clears earlier unzip failures before starting, so a new run does not report them again;
     * startUnzip does the same.
     */
    public void startDownload() {
        downloadManager.unzipFailedTasks.clear();
        downloadManager.startDownload();
    }

    public void startUnzip() {
        downloadManager.unzipFailedTasks.clear();
        downloadManager.startUnzipTasks();

    }

    /**
     * Only calls downloadManager.clearAll(), the same call onDestroy makes.
     */
    public void setStopService(boolean stopService) {
        Logger.log(tag, "setStopService");
        downloadManager.clearAll();
    }


    // //////////////
    // When a client is binding to the service, it calls onBind()
    // 当客户端正绑定到服务，调用这个函数
    // //////////////
    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(tag, "onBind()");

        return binder;
    }

    // //////
    // onCreate() called when the service instance is first created, before either onStartCommand()
    // or onBind() is called.
    // 每个实例第一次创建服务，在onStartCommand()或onBind()之前调用
    // //////
    @Override
    public void onCreate() {
        Logger.log(tag, "onCreate()");
        super.onCreate();

        // Must exist before configureDownload copies it into the manager.
        handler = new MessageHandler();
        downloadManager = DownloadManager.getInstance();
        // Every tip string must exist in the app resources under these names; a lookup that
        // returns 0 makes getString throw Resources.NotFoundException.
        int resId = Logger.getResId(getBaseContext(), "downloading_tip", "string");
        downloadingTip = getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "unziping_tip", "string");
        unzipingTip = getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "all_done_tip", "string");
        allDoneTip = getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "partial_done_tip", "string");
        partialDoneTip = getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "download_done", "string");
        downloadDoneTip = getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "download_failure", "string");
        getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "unzip_done", "string");
        getResources().getString(resId);

        resId = Logger.getResId(getBaseContext(), "unzip_failure", "string");
        unzipFailureTip = getResources().getString(resId);

        // Starts with both notification flags off, matching their field defaults.
        setForegroundMode(false);
        setShowProgressNotify(false);
    }

    /**
     * When false, notifyProgressUpdate leaves unzip progress out of the notification; download
     * progress is shown regardless.
     */
    public boolean showProgressNotify = false;
    public void setShowProgressNotify(boolean state){
        showProgressNotify = state;
    }

    // //////
    // onUnbind() called when all clients have unbound with unbindService()
    // //////
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(tag, "onUnbind()");
        // Clearing the builder lets the next startForegroundNotification call build a new
        // notification.
        notificationBuilder = null;
        return super.onUnbind(intent);
    }

    // //////
    // onDestroy() called when the service is no longer used and is being destroyed
    // 当服务不使用且被清除时，就会调用
    // //////
    @Override
    public void onDestroy() {

        Logger.log(tag, "onDestroy()");

        super.onDestroy();

        notificationBuilder = null;
        // Leaves foreground state and removes the notification before clearing the manager.
        stopForeground(true);
        downloadManager.clearAll();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Logger.log(tag, "unbindService()");
        super.unbindService(conn);
        notificationBuilder = null;
    }


    // Handler that receives messages from the thread
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Path and URL are read for every message; a key that is absent gives null.
            Bundle data = msg.getData();
            String destPath = data.getString("ZIPFILEPATH");
            String url = data.getString("DOWNLOADURL");

            // Every message code maps to one notify method or to starting the notification; codes
            // with no case are ignored.
            switch (msg.what) {
                case 1052672: {
                    String errMessage = data.getString("UNZIPERROR");
                    notifyAllDone(errMessage);
                    break;
                }
                case 131584:
                    notifyUnzipComplete(destPath);
                    break;
                case 514: {
                    float progress = data.getFloat("PROGRESS ");
                    long speed = data.getLong("DOWNLOADSPEED");
                    notifyProgressUpdate(url, progress, speed, true);
                    break;
                }
                case 65792: {
                    long speed = data.getLong("DOWNLOADSPEED");
                    float progress = data.getFloat("PROGRESS ");
                    notifyProgressUpdate(destPath, progress, speed, false);
                    break;
                }
                case 263168: {
                    String errMessage = data.getString("UNZIPERROR");
                    notifyUnzipFailure(destPath, errMessage, msg.arg1);
                    break;
                }
                case 4112:
                    // For this code the sender packs the error scope in arg1, the message string
                    // in obj and the response code in arg2.
                    notifyDownloadFailure(url, msg.arg1, (String) msg.obj, msg.arg2);
                    break;
                case 16448:
                    startForegroundNotification();
                    break;
                case 1028:
                    notifyDownloadComplete(url, destPath);
                    break;
                case 32896:
                    notifyDownloadAllDone((String) msg.obj);
                    break;
            }
        }
    }


    /**
     * Builds and posts the notification only while notificationBuilder is null and
     * XDDownload.mContext is set. Later calls do nothing until onUnbind, unbindService or onDestroy
     * clears the builder.
     */
    public void startForegroundNotification() {
        // Does nothing once a builder exists, or while XDDownload.mContext is null, so repeated
        // start messages post only one notification.
        if(notificationBuilder == null) {
            if (XDDownload.mContext != null) {
                notificationBuilder = new Notification.Builder(getApplicationContext());
                // The tap intent targets the runtime class of XDDownload.mContext, so tapping the
                // notification opens that component.
                Class<?> clas = XDDownload.mContext.getClass();
                Intent intent = new Intent(this, clas);

                intent.putExtra("INTENTFROMNTF", 0x2020);
                intent.setAction("act");
                PendingIntent pendingIntent = null;
                // FLAG_IMMUTABLE exists from API 23 (M) and is required from API 31; older
                // versions get FLAG_UPDATE_CURRENT alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.setContentIntent(pendingIntent);
                int iconResId = Logger.getResId(getBaseContext(), "app_s_icon", "drawable");
                notificationBuilder.setSmallIcon(iconResId);
                int resId = Logger.getResId(getBaseContext(), "app_name", "string");
                String title = this.getResources().getString(resId);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText("loading...");
                notificationBuilder.setTicker("download");

                // From API 26 (O) a channel is required; channel id and description come from
                // string resources looked up by name. Older versions use a low builder priority
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = this.getResources().getString(this.getResources().getIdentifier("chanelID", "string", this.getPackageName()));
                    String name = this.getResources().getString(this.getResources().getIdentifier("chanelDesc", "string", this.getPackageName()));
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setVibrationPattern(null);
                    notificationChannel.enableLights(false);
                    notificationChannel.setSound(null, null);

                    notificationManager = this.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder.setChannelId(channelId);
                } else {
                    notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                }

                notificationBuilder.setSound(null);
                notificationBuilder.setVibrate(null);
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

                Notification ntf = notificationBuilder.build();
                ntf.sound = null;
                // Set after build(), so the first notification has no bar; the bar appears on the
                // next rebuild in notifyProgressUpdate.
                notificationBuilder.setProgress(100, 0, false);
                // Uses the same id 2056 that later notify calls use, so they replace this
                // notification in place.
                startForeground(2056, ntf);
            }
        }
    }

    public void notifyDownloadFailure(String url, int errorCode, String message, int responseCode) {
        Logger.log(tag, "notifyDownloadFailure " + "downloadUrl:" + url + ";" + "errorScope:" + errorCode + ";" + "message:" + message + ";" + "response:" + responseCode);

        FailureTask task = new FailureTask(this, url, errorCode, message, responseCode);
        DownloadManager.callbackPool.submit(task);
    }

    public void notifyDownloadComplete(String url, String destFolderPath) {
        Logger.log(tag, "notifyDownloadComplete " + "downloadUrl：" + url + ";" + "downloadedFilePath:" + destFolderPath);

        CompleteWithMessageTask task = new CompleteWithMessageTask(this, url, destFolderPath);
        DownloadManager.callbackPool.submit(task);

        Log.d(tag, Thread.currentThread().getName() + ";" + Thread.currentThread().getId());
    }

    /**
     * The completion task is always submitted; only the notification update is skipped when no
     * notification exists.
     */
    public final void notifyAllDone(String errorMessage) {
        UnzipDoneTask task = new UnzipDoneTask(this);
        DownloadManager.callbackPool.submit(task);

        if (notificationBuilder == null) {
            return;
        }

        notificationBuilder.setProgress(100, 100, false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

        // An empty or null error message shows allDoneTip and sets foregroundMode true; any other
        // message shows unzipFailureTip and sets it false.
        if (TextUtils.isEmpty(errorMessage)) {
            notificationBuilder.setContentText(allDoneTip);
            setForegroundMode(true);
        } else {
            notificationBuilder.setContentText(unzipFailureTip);
            setForegroundMode(false);
        }
        notificationManager.notify(2056, notificationBuilder.build());
    }

    public void notifyDownloadAllDone(String errorMessage)
    {
        // Null becomes an empty string, so DownloadDoneTask always gets a non-null message and the
        // empty check below treats both alike.
        if(errorMessage == null){
            errorMessage = "";
        }

        Logger.log(tag, "notifyDownloadAllDone errorMsg：" + errorMessage);

        DownloadDoneTask task = new DownloadDoneTask(this, errorMessage);
        DownloadManager.callbackPool.submit(task);

        Log.d(tag + "downloadDone:", Thread.currentThread().getName() + ";" + Thread.currentThread().getId());

        if (notificationBuilder != null){
            // A clean finish shows downloadDoneTip and turns on unzip progress in the
            // notification. Any error shows partialDoneTip and turns both flags off.
            if (TextUtils.isEmpty(errorMessage)) {
                notificationBuilder.setContentText(downloadDoneTip);
                setShowProgressNotify(true);
            } else {
                notificationBuilder.setContentText(partialDoneTip);
                setForegroundMode(false);
                setShowProgressNotify(false);
            }

            notificationManager.notify(2056, notificationBuilder.build());
            notificationBuilder.setProgress(100, 100, false);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        }
    }

    public final void notifyUnzipFailure(String zipFilePath, String errMsg, int errType) {
        FailureWithCodeTask task = new FailureWithCodeTask(this, zipFilePath, errMsg, errType);
        DownloadManager.callbackPool.submit(task);
    }

    public final void notifyProgressUpdate(final String zipFilePath, float progress, long downloadSpeed, boolean isDownloading) {
        String speedText;
        // Below 1024 the raw count is used, e.g. 800 gives "800 B/s".
        if (downloadSpeed < 1024) {
            speedText = downloadSpeed + " B/s";
        } else {
            // 按1024进制换算为 K/M/G/T/P/E 单位
            double speed = downloadSpeed;
            // z is the base-1024 exponent, and index z-1 of "KMGTPE" picks the prefix. For 1536,
            // log(1536)/log(1024) ≈ 1.06 gives z = 1, so the text is "1.5 KB/s".
            int z = (int) (Math.log(speed) / Math.log(1024));
            speedText = String.format("%.1f %sB/s", speed / Math.pow(1024, z), "KMGTPE".charAt(z - 1));
        }

        String text = "";
	Runnable task = null;
        // Download progress gets a task that carries the speed text; unzip progress gets a task
        // without it.
        if (isDownloading) {
            text = downloadingTip;
            task = new ProgressWithMessageTask(this, zipFilePath, progress, speedText);
        } else {
            text = unzipingTip;
            task = new ProgressTask(this, zipFilePath, progress);
        }
        DownloadManager.callbackPool.submit(task);
	
        // Expects progress as a fraction, so 0.42 shows as 42 of 100. Unzip progress is only drawn
        // while showProgressNotify is true.
        if (notificationBuilder != null && (isDownloading || showProgressNotify)) {
            notificationBuilder.setProgress(100, (int) (100 * progress), false);
            notificationBuilder.setContentText(String.format("%s %s", text, speedText));
            notificationManager.notify(2056, notificationBuilder.build());
        }
    }

    /**
     * Reports a finished unzip through the callback pool only; the notification is not changed.
     */
    public void notifyUnzipComplete(String zipFilePath) {
        Logger.log(tag, "notifyUnzipComplete:" + zipFilePath);

        CompleteTask task = new CompleteTask(this, zipFilePath);
        DownloadManager.callbackPool.submit(task);

        Log.d(tag + "unzip:", Thread.currentThread().getName() + ";" + Thread.currentThread().getId());
    }

}
