/*
 * Runs one-shot GET requests whose body must be a JSON object. The read happens on a new thread,
 * and the listener is then called on the main thread, with either the parsed object or a failure.
 * SERVER is the base URL that other code builds requests from.
 */
package com.elnevo.dingxgz.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.logger.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class HttpClient {

    // 应用的服务器, 默认本机
    public static String SERVER = "http://localhost:8080/";

    private static final HttpClient instance = new HttpClient();
    /**
     * Bound to the main looper, so listeners run on the UI thread whatever thread called sendGet.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnHttpRequestListener {
        void onHttpRequest(JsonObject response);

        void onHttpFailed();
    }

    public static HttpClient getInstance() {
        return instance;
    }

    // 在子线程GET, 在主线程回调
    public void sendGet(final String url, final OnHttpRequestListener listener) {
        new Thread(() -> {
            // Stays null after any failure: connection, a body that is not JSON, or JSON that is
            // not an object. Null leads to onHttpFailed.
            JsonObject json = null;
            try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                Logger.e(e, "GET " + url);
            }
            // Final copy so the posted lambda can capture it.
            final JsonObject response = json;
            handler.post(() -> {
                if (response != null) {
                    listener.onHttpRequest(response);
                } else {
                    listener.onHttpFailed();
                }
            });
        }).start();
    }
}
