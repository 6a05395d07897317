/*
 * Routes the plugin's logs to android.util.Log behind one static switch, and looks up resources of
 * the app's own package by name.
 */
package app.download.util;

import android.content.Context;
import android.util.Log;

/**
 * 下载插件的日志: XDDownload.LogEnable 打开或关闭, 错误总是输出
 */
public class Logger {
    /**
     * Read on every log, debug and info call; false until something sets it.
     */
    public static boolean enabled = false;

    public static void log(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 按名字查找应用包里的资源 id, 没有则为 0
     */
    public static int getResId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
