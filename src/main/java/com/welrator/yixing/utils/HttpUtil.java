/*
 * Sends a form-encoded POST on a new thread for each call and hands the UTF-8 response body to one
 * of two callbacks on the main thread. post starts the thread. request builds the body from the
 * map, opens the connection with a 10 s connect timeout and a 15 s read timeout, and returns the
 * body only for status 200. Any exception, a non-200 status included, reaches failedCallback with
 * a Chinese prefix and the exception's message.
 */
package com.welrator.yixing.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form-encoded POST on a background thread; the answer is handed to the callbacks on the main
 * thread, since they touch views.
 */
public class HttpUtil {

    /**
     * Bound to the main looper, so runnables posted from the worker thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface SuccessCallback {
        void onSuccess(String data);
    }

    public interface FailedCallback {
        void onFail(String message);
    }

    public static void post(final Map<String, ?> params, final String url,
                            final SuccessCallback successCallback, final FailedCallback failedCallback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final String body = request(params, url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both callbacks must be non-null, since the one that is called is
                            // invoked without a check.
                            successCallback.onSuccess(body);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For a status such as 500, the message ends in "HTTP 500".
                            failedCallback.onFail("网络请求失败:" + e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    private static String request(Map<String, ?> params, String url) throws Exception {
        StringBuilder form = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8. Values go through String.valueOf, so a null
        // value is sent as "null".
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Reading the status after the output stream is closed makes the request go out with
            // its body.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs on both success and failure, so the connection is disconnected either way.
            connection.disconnect();
        }
    }
}
