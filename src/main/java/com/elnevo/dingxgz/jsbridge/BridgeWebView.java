/*
 * WebView that links page script and native handlers by name. After each page loads, it injects a
 * script that defines window.WebViewJavascriptBridge. The page's callHandler goes through the
 * "nativeBridge" interface to send, which runs the handler registered under that name on the main
 * thread. The handler's reply returns to the page callback stored under its id. Native code
 * reaches handlers registered by the page through callHandler.
 */
package com.elnevo.dingxgz.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页与原生之间的桥: 页面里的 WebViewJavascriptBridge.callHandler / registerHandler
 */
public class BridgeWebView extends WebView {

    /**
     * The guard stops a second injection on the same page from replacing the handler and callback
     * tables. Callback ids are "cb" plus a per-page counter, so the first call uses "cb0". Data is
     * passed as a string, or as null.
     */
    private static final String BRIDGE_JS = "if(!window.WebViewJavascriptBridge){(function(){"
            + "var h={},c={},n=0;window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,f){h[name]=f;},"
            + "callHandler:function(name,data,f){var id='cb'+(n++);if(f)c[id]=f;"
            + "nativeBridge.send(name,data==null?null:String(data),id);},"
            + "_handle:function(name,data){if(h[name])h[name](data);},"
            + "_callback:function(id,data){var f=c[id];delete c[id];if(f)f(data);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();}";

    /**
     * Keyed by handler name. Registering a name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Writes names and data as JSON string literals, so quotes or newlines cannot break the
     * evaluated script, and Java null becomes script null.
     */
    private final Gson gson = new Gson();

    public interface BridgeHandler {
        void handler(String data, CallBackFunction function);
    }

    public interface CallBackFunction {
        void onCallBack(String data);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Exposes send, the only @JavascriptInterface method, under the name the injected script
        // calls.
        addJavascriptInterface(this, "nativeBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so each new page gets the bridge. Page code can
                // wait for the WebViewJavascriptBridgeReady event.
                evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name, String data) {
        // For example, name "scanSuccess" with data "a" evaluates
        // WebViewJavascriptBridge._handle("scanSuccess","a"). If the page registered no handler by
        // that name, nothing happens.
        evaluateJavascript("WebViewJavascriptBridge._handle(" + gson.toJson(name) + "," + gson.toJson(data) + ")", null);
    }

    // 网页调用原生, 在主线程执行
    @JavascriptInterface
    public void send(final String name, final String data, final String callbackId) {
        // The bridge calls send off the UI thread, so the lookup and the handler are posted to the
        // view's thread, where evaluateJavascript must run. Unknown names are dropped, and the
        // page callback is then never called.
        post(() -> {
            BridgeHandler handler = handlers.get(name);
            if (handler != null) {
                // _callback deletes the stored callback before calling it, so a second reply for
                // the same id does nothing.
                handler.handler(data, response -> evaluateJavascript("WebViewJavascriptBridge._callback("
                        + gson.toJson(callbackId) + "," + gson.toJson(response) + ")", null));
            }
        });
    }
}
