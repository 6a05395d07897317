/*
 * Sets up the network environment, then on Android 8.0 and later registers a low-importance
 * notification channel. The channel's id and name come from string resources looked up by name in
 * the app package, and vibration, lights and sound are turned off.
 */
package app.download.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.xd.ro.download.XDDownload;

public final class CreateNotificationChannelTask implements Runnable {
    @Override
    public void run() {
        XDDownload.initNetEnv();
        Context context = XDDownload.mContext;
        // NotificationChannel only exists on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getIdentifier returns 0 when no resource has that name, and getString(0) then throws
            // Resources.NotFoundException, so both string resources must exist in the app.
            int channelIdResId = context.getResources().getIdentifier("chanelID", "string", context.getPackageName());
            String channel_id = context.getResources().getString(channelIdResId);
            int channelNameResId = context.getResources().getIdentifier("chanelDesc", "string", context.getPackageName());
            String name = context.getResources().getString(channelNameResId);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            channel.enableLights(false);
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
