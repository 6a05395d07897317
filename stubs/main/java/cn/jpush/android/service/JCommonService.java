package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for JPush's common service (the JPush Android SDK is not served): the service JPush's
 * runtime starts and keeps running; the push connection itself is not rebuilt.
 */
public class JCommonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("JCommonService", "push service started");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
