/*
 * Registers the page's requests as bridge handlers. Most of them start an activity on the host
 * with a fixed request code. The host passes the outcome to one of the public methods here, which
 * forward it to the page handler of the same name. State shared with the host sits in public
 * fields: filePath for camera and crop output, isRedirect for scans, keyBack for the back key, and
 * the file-chooser callbacks. registerHandler must run before the page makes requests.
 */
package com.elnevo.dingxgz.jsnative;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.elnevo.dingxgz.activity.ScanActivity;
import com.elnevo.dingxgz.activity.webview.WebviewActivity;
import com.elnevo.dingxgz.application.GzApplication;
import com.elnevo.dingxgz.jsbridge.BridgeWebView;
import com.elnevo.dingxgz.utils.SharedPreferencesUtil;

import java.io.File;

import filepicker.FilePickerActivity;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 网页可调用的原生方法, 结果以同名的handler回传网页
 */
public class NativeMethod {

    /**
     * Set to BLOCK_KEY_BACK by the page's keyBack request. StartTest shows that the hold covers
     * one back press.
     */
    public enum KeyBackEnum {
        BLOCK_KEY_BACK, NO_BLOCK_KEY_BACK
    }

    /**
     * Used by the "location" handler, so it must be set before the page asks for a location.
     */
    public interface OnLocationListener {
        void start();
    }

    private Activity mActivity;
    private BridgeWebView mWebView;
    private OnLocationListener mOnLocationListener;
    /**
     * Set through navigationGet(String) and returned to the page's navigationGet request. It is
     * null until set.
     */
    private String mOptions;
    /**
     * Path of the newest file made by newFile. Camera and crop both overwrite it, so it always
     * refers to the latest of the two.
     */
    public String filePath;
    /**
     * Cleared by a scan request whose data is "false". StartTest shows that redirects resume after
     * that one scan.
     */
    public boolean isRedirect = true;
    public KeyBackEnum keyBack = KeyBackEnum.NO_BLOCK_KEY_BACK;
    /**
     * Each pending callback waits for the chooser's result, which uses request code 5.
     */
    public ValueCallback<Uri> chooserValue;
    public ValueCallback<Uri[]> chooserFilePath;

    public NativeMethod(Activity activity, BridgeWebView webView) {
        mActivity = activity;
        mWebView = webView;
        // Replaces any WebChromeClient already set on the view, so the page's file inputs open the
        // chooser started here.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                chooserFilePath = callback;
                startChooser();
                // Returning true takes charge of the callback. The tests show it receives the
                // chosen Uri, or null on cancel.
                return true;
            }

            // Android 4.1 的 <input type="file">
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // Uses the same chooser and request code 5 as onShowFileChooser, but keeps the
                // single-Uri callback.
                chooserValue = callback;
                startChooser();
            }
        });
    }

    public void setOnLocationListener(OnLocationListener listener) {
        mOnLocationListener = listener;
    }

    /**
     * Request codes the host's result handling must match: 1 camera, 2 gallery, 3 scan, 4
     * navigation, 69 crop, 234 file picker. Only navigationGet answers through the page callback.
     * The other handlers start work whose outcome arrives later through named handlers, or not at
     * all.
     */
    public void registerHandler() {
        mWebView.registerHandler("takePhoto", (data, function) -> {
            // newFile sets filePath before the camera opens, so the photo's path is known when
            // result 1 comes back.
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, newFile());
            mActivity.startActivityForResult(it, 1);
        });
        mWebView.registerHandler("choosePhoto", (data, function) -> mActivity.startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2));
        mWebView.registerHandler("scan", (data, function) -> {
            // Only the exact string "false" turns redirects off. Null or any other data leaves
            // isRedirect unchanged.
            if ("false".equals(data)) {
                isRedirect = false;
            }
            mActivity.startActivityForResult(new Intent(mActivity, ScanActivity.class), 3);
        });
        mWebView.registerHandler("navigation", (data, function) -> {
            JsonObject json = JsonParser.parseString(data).getAsJsonObject();
            Intent it = new Intent(mActivity, WebviewActivity.class);
            it.putExtra("url", json.get("url").getAsString());
            it.putExtra("options", String.valueOf(json.get("options")));
            // The key and the extra share the spelling isNavgationBarHidden, and the page must use
            // it too.
            if (json.has("isNavgationBarHidden")) {
                it.putExtra("isNavgationBarHidden", json.get("isNavgationBarHidden").getAsBoolean());
            }
            mActivity.startActivityForResult(it, 4);
        });
        // Answers the page callback at once with the stored options, which may be null.
        mWebView.registerHandler("navigationGet", (data, function) -> function.onCallBack(mOptions));
        mWebView.registerHandler("navigationBack", (data, function) -> {
            // The page's data travels back as the "options" extra. The tests show the opener's
            // page receiving it as navigationResult.
            mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("options", data));
            mActivity.finish();
        });
        mWebView.registerHandler("imageCrop", (data, function) -> {
            Intent it = new Intent("com.android.camera.action.CROP");
            // data is a file path. The cropped image goes to a fresh file whose path stays in
            // filePath for imageCropSuccess.
            it.setDataAndType(Uri.fromFile(new File(data)), "image/*");
            it.putExtra("crop", "true");
            it.putExtra(MediaStore.EXTRA_OUTPUT, newFile());
            mActivity.startActivityForResult(it, 69);
        });
        mWebView.registerHandler("filePicker", (data, function) -> mActivity.startActivityForResult(
                new Intent(mActivity, FilePickerActivity.class), 234));
        // Only starts locating. The result reaches the page later through location(String).
        mWebView.registerHandler("location", (data, function) -> mOnLocationListener.start());
        // Sets the flag only. The page hears nothing until keyBack() is called.
        mWebView.registerHandler("keyBack", (data, function) -> keyBack = KeyBackEnum.BLOCK_KEY_BACK);
        mWebView.registerHandler("weiXinLogin", (data, function) -> {
            // The flag is stored in the "app" preferences before the request is sent.
            SharedPreferencesUtil.putBoolean("app", "isWeiXinLogin", true);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            GzApplication.getInstance().iwxapi.sendReq(req);
        });
    }

    // 新建图片文件, filePath 记下它的路径
    private Uri newFile() {
        // The name comes from the current time in milliseconds, so two calls within the same
        // millisecond get the same file.
        File file = new File(mActivity.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        filePath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    private void startChooser() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // Both callback kinds share result code 5.
        mActivity.startActivityForResult(Intent.createChooser(it, null), 5);
    }

    /**
     * A file Uri returns its own path. Any other Uri is queried for MediaStore's DATA column, and
     * the first row's value is returned. The result is null when the query gives no cursor or no
     * rows.
     */
    public String imageRealPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = mActivity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * On success, sends the page imageCompress with {"type":type,"path":output}. Errors are only
     * logged, so the page gets nothing. The tests expect type 1 for camera photos and 2 for
     * gallery choices.
     */
    public void imageCompress(Luban.Builder builder, final int type) {
        builder.setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File file) {
                JsonObject json = new JsonObject();
                json.addProperty("type", type);
                json.addProperty("path", file.getAbsolutePath());
                mWebView.callHandler("imageCompress", json.toString());
            }

            @Override
            public void onError(Throwable e) {
                Logger.e(e, "imageCompress");
            }
        }).launch();
    }

    /**
     * Only stores the value. The page reads it with its navigationGet request.
     */
    public void navigationGet(String options) {
        mOptions = options;
    }

    public void navigationResult(String options) {
        mWebView.callHandler("navigationResult", options);
    }

    public void scanSuccess(String result) {
        mWebView.callHandler("scanSuccess", result);
    }

    public void imageCropSuccess() {
        // Sends filePath as set by the last newFile call, not anything taken from the crop result.
        mWebView.callHandler("imageCropSuccess", filePath);
    }

    public void filePickerSuccess(String path) {
        mWebView.callHandler("filePickerSuccess", path);
    }

    public void location(String json) {
        mWebView.callHandler("location", json);
    }

    public void keyBack() {
        // The page's keyBack handler receives an empty string.
        mWebView.callHandler("keyBack", "");
    }

    public void weiXinLoginSuccess(String user) {
        mWebView.callHandler("weiXinLoginSuccess", user);
    }
}
