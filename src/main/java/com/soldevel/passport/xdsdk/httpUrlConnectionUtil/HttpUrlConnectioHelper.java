/*
 * Runs each GET or POST on a new thread and reads the whole answer as UTF-8 text. It then passes
 * that text, a JSONObject parsed from it, or the exception back on the activity's UI thread. Which
 * listener is called, and whether the text is parsed, depends on which one the caller gave; each
 * public method hands request exactly one non-null listener. A body turns the request into a form
 * POST.
 */
package com.soldevel.passport.xdsdk.httpUrlConnectionUtil;

import android.app.Activity;

import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackStringListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests on their own thread; the answer comes back on the activity's UI thread.
 * A status other than 2xx, or a model answer that is no JSON object, is an error.
 */
public class HttpUrlConnectioHelper {
    /**
     * In milliseconds; used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public static void doGet(Activity activity, String url, HttpCallbackModelListener listener) {
        request(activity, url, null, listener, null);
    }

    public static void doGet(Activity activity, String url, HttpCallbackStringListener listener) {
        request(activity, url, null, null, listener);
    }

    public static void doPost(Activity activity, String url, String body, HttpCallbackModelListener listener) {
        request(activity, url, body, listener, null);
    }

    private static void request(final Activity activity, final String url, final String body,
                                final HttpCallbackModelListener modelListener,
                                final HttpCallbackStringListener stringListener) {
        new Thread() {
            @Override
            public void run() {
                Object answer;
                try {
                    String response = send(url, body);
                    // A model listener gets the text parsed as a JSONObject; text that is not a
                    // JSON object throws here and reaches onError.
                    answer = modelListener != null ? new JSONObject(response) : response;
                } catch (Exception e) {
                    answer = e;
                }
                // The answer is copied into a final local so the UI-thread runnable can read it.
                final Object result = answer;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from connecting, from a non-2xx status, from reading or
                        // from parsing arrives here as the result.
                        if (result instanceof Exception) {
                            if (modelListener != null) {
                                modelListener.onError((Exception) result);
                            } else {
                                stringListener.onError((Exception) result);
                            }
                        } else if (modelListener != null) {
                            modelListener.onFinish(result);
                        } else {
                            stringListener.onFinish((String) result);
                        }
                    }
                });
            }
        }.start();
    }

    private static String send(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A null body leaves the default GET; any body, even an empty string, makes a POST
            // with a form content type.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 302 /
            // 100 is 3 and throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } finally {
            // disconnect runs in finally, after success or any exception.
            conn.disconnect();
        }
    }
}
