/*
 * Static facade over a download-and-unzip service. Most public methods only wrap their arguments
 * in a task object and submit it to DownloadManager.callbackPool, so they return before the work
 * runs. Those tasks run on that pool, and their order relative to each other depends on how the
 * pool is set up. The public static fields hold shared state: the context, the download and unzip
 * handlers, the file lists, the sizes, the directories and the service binding. A few methods act
 * at once on the calling thread: LogEnable, initNetEnv, initService, unziptStart, isNtfEnable and
 * goToNtfSettingView. Of these, initNetEnv, isNtfEnable and goToNtfSettingView read mContext, so
 * it must be set before they are called.
 */
package com.xd.ro.download;

import app.download.util.Logger;
import app.download.task.BindServiceTask;
import app.download.task.ContinueDownloadTask;
import app.download.task.CreateNotificationChannelTask;
import app.download.task.DownloadManager;
import app.download.task.DownloadServiceConnection;
import app.download.task.AddDownloadInfoTask;
import app.download.task.InitEnvTask;
import app.download.task.NetworkMonitor;
import app.download.task.PauseDownloadTask;
import app.download.task.ReDownloadTask;
import app.download.task.ResumeDownloadTask;
import app.download.task.SetHandlersTask;
import app.download.task.StartDownloadTask;
import app.download.task.StartUnzipTask;
import app.download.task.StopServiceTask;
import app.download.task.StopFinishedServiceTask;
import app.download.task.ThreadConfigTask;
import app.download.task.UnzipConfigTask;
import app.download.task.AddZipInfoTask;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class XDDownload{
    public static String TAG="XDDownload";
    public static boolean downloadWithUnzip;
    /**
     * Upper bound on download threads, 5 unless setMaxThreadCountForDl queues a ThreadConfigTask
     * with another count.
     */
    public static int maxCountDownloadTh = 5;
    public static int DlSleepTime = -1;
    public static boolean enableUnzip = true;
    /**
     * Byte counts for the whole job; initDownload passes its values through StartDownloadTask.
     */
    public static long totalSize, downloadedSize;
    public static String unzipDirPath, downloadDirPath;
    public static UnzipHandlerForCSharp unzipHandler;
    public static  List<DownloadManager.TaskInfo> unzipInfos = new ArrayList<>();//需要解压的文件list
    public static  List<DownloadManager.TaskInfo> downloadInfos = new ArrayList<>();//需要下载的文件list
    public static DownloadHandlerForCSharp downloadhandler;
    public static Context mContext;
    public static NetworkMonitor netMonitor;
    /**
     * Flags for whether unzipping and downloading have been started.
     */
    public static boolean START_UNZIP=false, START_DOWNLOAD=false;
    public static ServiceConnection sc;
    public static DownloadService mService;
    public static boolean mBound;

    /**
     * Takes effect at once on the calling thread, unlike the setters below that go through the
     * pool.
     */
    public static void LogEnable(boolean bl){
        Logger.enabled=bl;
    }

    public static void onCreate(Activity activity) {
        // Returns before InitEnvTask has run, so environment setup is not done when this call
        // returns.
        DownloadManager.callbackPool.submit(new InitEnvTask(activity));
    }

    public static  void onResume()
    {
        DownloadManager.callbackPool.submit(new StopFinishedServiceTask());
    }

    public static void startService(){
        DownloadManager.callbackPool.submit(new BindServiceTask());
    }

    public static void stopDownloadService(){
        DownloadManager.callbackPool.submit(new StopServiceTask());
    }

    public static void setHandler(DownloadHandlerForCSharp downloadHandler, UnzipHandlerForCSharp unzipHandler){
        DownloadManager.callbackPool.submit(new SetHandlersTask(downloadHandler,unzipHandler));
    }

    /**
     * Only logs and queues StopServiceTask, so the service may still be running when this returns.
     */
    public static void onDestroy() {
        Logger.log(TAG, "onDestroy");
        stopDownloadService();
    }

    public static void reDownload() {
        DownloadManager.callbackPool.submit(new ReDownloadTask());
    }

    public static void pauseDownload() {
        DownloadManager.callbackPool.submit(new PauseDownloadTask());
    }

    public  static  void continueDownload(){
        DownloadManager.callbackPool.submit(new ContinueDownloadTask());
    }

    public static void startDownload() {
        // Queues ResumeDownloadTask. StartDownloadTask is queued by initDownload instead.
        DownloadManager.callbackPool.submit(new ResumeDownloadTask());
    }

    public static void addDownloadInfo(String url, String checkCode, long size,int downloadPriority, int unzipPriority, int mergeType) {
        // Each call queues one AddDownloadInfoTask with the arguments unchanged; size and the
        // priorities are not checked here.
        DownloadManager.callbackPool.submit(new AddDownloadInfoTask(url, checkCode,size,downloadPriority,unzipPriority,mergeType));
    }

    public static void addZipInfo(String zipPath, String checkCode, int unzipPriority, int mergeType) {
        DownloadManager.callbackPool.submit(new AddZipInfoTask(zipPath,checkCode,unzipPriority,mergeType));
    }

    /**
     * The arguments reach StartDownloadTask in a different order: recordPath, downloadDir, unzipDir,
     * then the two sizes in bytes.
     */
    public static void initDownload(long totalSize, long downloadedSize, String downloadDir, String unzipDir, String recordPath) {
        DownloadManager.callbackPool.submit(new StartDownloadTask(recordPath,downloadDir,unzipDir,totalSize, downloadedSize));
    }

    public static void initDownloadEnv(){
        DownloadManager.callbackPool.submit(new CreateNotificationChannelTask());
    }

    public static void initNetEnv() {
        // Runs on the calling thread. Each call creates and registers a new monitor and overwrites
        // netMonitor.
        netMonitor = new NetworkMonitor(mContext);
        netMonitor.registerCallback();
    }

    public static void initService() {
        // Created lazily once; later calls keep the same connection object.
        if (sc == null) sc = new DownloadServiceConnection();
    }

    public static void isEnableUnzip(boolean enable, boolean withUnzip) {
        DownloadManager.callbackPool.submit(new UnzipConfigTask(enable,withUnzip));
    }

    public static void unziptStart(String zipFilePath) {
        // Calls the unzip handler directly on the calling thread; does nothing when no handler is
        // set.
        if (unzipHandler != null) {
            unzipHandler.unzipStart( zipFilePath);
        }
    }

    public static void setMaxThreadCountForDl(int count,int interval) {
        // Queues the thread count and the interval together in one ThreadConfigTask.
        DownloadManager.callbackPool.submit(new ThreadConfigTask(count, interval));
    }

    public static void startUnzip() {
        DownloadManager.callbackPool.submit(new StartUnzipTask());
    }

    public static boolean isNtfEnable(){
            Context context=mContext;
        // Starts false, so any exception in the try block, such as a null context, makes the
        // method report disabled.
        boolean enable=false;
        try{
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean notificationsEnabled = manager.areNotificationsEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel=null;
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                // The channel id is read from a string resource looked up by the name "chanelID"
                // at runtime. If that resource is missing, getIdentifier returns 0 and getString
                // throws. If no channel has that id, channel is null and getImportance throws.
                // Both cases fall to the catch and return false.
                channel = notificationManager.getNotificationChannel(context.getResources().getString(context.getResources().getIdentifier("chanelID","string",context.getPackageName())));
                // On API 26 and up both must hold: notifications are enabled for the app, and the
                // channel importance is not IMPORTANCE_NONE, meaning this channel is blocked.
                if(notificationsEnabled && channel.getImportance() != NotificationManager.IMPORTANCE_NONE){
                    enable = true;
                } else {
                    enable = false;
                }
            } else {
                // Below API 26 there are no channels, so only the app-wide switch counts.
                enable = notificationsEnabled;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  enable;
    }

    public static void goToNtfSettingView() {
        // Unlike isNtfEnable there is no try/catch, so a null mContext or a failing startActivity
        // throws to the caller.
        final Context context =   mContext;
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // On API 26 and up, the settings screen reads the package from
                // Settings.EXTRA_APP_PACKAGE.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //这种方案适用于 API21——25，即 5.0——7.1 之间的版本可以使用
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // On API 21 to 25 the same screen is given the package and uid through the plain
                // extras "app_package" and "app_uid".
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                //其他低版本
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI built from the app's package name opens that app's details page.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            }
            // 与正常页面跳转一样可以使用context.startActivity(intent)
            intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            // The context may not be an Activity, which is why FLAG_ACTIVITY_NEW_TASK is set
            // before this call.
            context.startActivity(intent);
    }
}
