/*
 * Hosts a BridgeWebView page and serves its native requests through a NativeMethod helper.
 * onCreate reads the intent extras (url, options, navigation bar flag), registers the bridge
 * handlers and creates an AMap location client before the page is loaded. Results of screens
 * launched for the page (camera, gallery, scan, navigation, crop, document and file choosers) come
 * back through onActivityResult and are handed to NativeMethod by request code. Locating starts
 * only when NativeMethod calls the start listener, and the location listener reports a matched
 * district or a failure to the page as JSON. On resume, a WeChat login code left in shared
 * preferences is passed to the page once.
 */
package com.elnevo.dingxgz.activity.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.JsonObject;
import com.gyf.barlibrary.ImmersionBar;
import com.orhanobut.logger.Logger;
import com.elnevo.dingxgz.R;
import com.elnevo.dingxgz.jsbridge.BridgeWebView;
import com.elnevo.dingxgz.jsnative.NativeMethod;
import com.elnevo.dingxgz.utils.HttpClient;
import com.elnevo.dingxgz.utils.SharedPreferencesUtil;

import java.util.ArrayList;

import top.zibin.luban.Luban;

public class WebviewActivity extends Activity {

    /**
     * The bar is only made visible when the intent passes false; with the default true its layout
     * visibility is left unchanged.
     */
    protected boolean isNavgationBarHidden = true;
    protected BridgeWebView mWebView;
    protected View mNavgationBar;
    protected View mCloseWebPage;
    protected View mRefreshWebPage;
    /**
     * Shared bridge helper whose pending-request state (filePath, the chooser callbacks, keyBack,
     * isRedirect) is read and reset by onActivityResult, onKeyDown and checkScanResult.
     */
    protected NativeMethod mNativeMethod;
    protected AMapLocationClient mLocationClient;
    /**
     * Failures since the last failure report; the location listener compares it against the limit.
     */
    protected int locationCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        // fitsSystemWindows makes the content lay out below the coloured status bar instead of
        // underneath it.
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.colorStatusBar)
                .init();
        Intent it = getIntent();

        isNavgationBarHidden = it.getBooleanExtra("isNavgationBarHidden", true);
        mNavgationBar = findViewById(R.id.navgation_bar);
        if (!isNavgationBarHidden) {
            mNavgationBar.setVisibility(View.VISIBLE);
        }
        mCloseWebPage = findViewById(R.id.close_web_page);
        mRefreshWebPage = findViewById(R.id.refresh_web_page);
        mCloseWebPage.setOnClickListener(closeWebPageListener);
        mRefreshWebPage.setOnClickListener(refreshWebPageListener);
        mWebView = findViewById(R.id.web_view);
        // Handlers are registered before the page is loaded, so bridge calls made while the page
        // starts up find a handler.
        mNativeMethod = new NativeMethod(WebviewActivity.this, mWebView);
        mNativeMethod.registerHandler();
        String url = it.getStringExtra("url");
        String options = it.getStringExtra("options");
        // The options extra is passed as received, so it is null when the intent carries none.
        mNativeMethod.navigationGet(options);
        // start() only calls startLocation on mLocationClient, which location() creates on the
        // next line, so the client exists before the page can ask for a position.
        mNativeMethod.setOnLocationListener(onLocationListener);
        location();
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    // 关闭网页
    View.OnClickListener closeWebPageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    // 刷新网页
    View.OnClickListener refreshWebPageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mWebView.reload();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the page has asked to block back, the flag is reset before keyBack is called, so
        // the block is one-shot: the next back press goes to the default handling, which finishes
        // the activity, unless the flag is set to BLOCK again.
        if (keyCode == KeyEvent.KEYCODE_BACK && mNativeMethod.keyBack == NativeMethod.KeyBackEnum.BLOCK_KEY_BACK) {
            mNativeMethod.keyBack = NativeMethod.KeyBackEnum.NO_BLOCK_KEY_BACK;
            mNativeMethod.keyBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // 拍照后的返回
            String path = mNativeMethod.filePath;
            // The photo path is the one NativeMethod stored, not something read from data, so this
            // branch runs even when data is null; the second argument is the request code.
            mNativeMethod.imageCompress(Luban.with(WebviewActivity.this).load(path), 1);
        } else if (requestCode == 2) {
            // 从相册选择后的返回
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            // Luban is loaded from a file path, so the gallery Uri is first turned into a path by
            // imageRealPath.
            String path = mNativeMethod.imageRealPath(uri);
            mNativeMethod.imageCompress(Luban.with(WebviewActivity.this).load(path), 2);
        } else if (requestCode == 3) {
            // 扫码后返回
            if (data == null) {
                return;
            }
            String result = data.getStringExtra("scanResult");
            checkScanResult(result);
        } else if (requestCode == 4) {
            // 点击返回键后返回
            if (data == null) {
                return;
            }
            String result = data.getStringExtra("options");
            mNativeMethod.navigationResult(result);
        } else if (requestCode == 69) {
            // 裁剪图片后返回
            if (data == null) {
                return;
            }
            mNativeMethod.imageCropSuccess();
        } else if (requestCode == 234) {
            // 文件选择后返回
            if (data == null) {
                return;
            }
            ArrayList docPaths = new ArrayList<>();
            // Only the first selected document is passed on; any further selections are ignored.
            docPaths.addAll(data.getParcelableArrayListExtra("SELECTED_DOCS"));
            if (docPaths.size() > 0) {
                String path = (String) docPaths.get(0);
                mNativeMethod.filePickerSuccess(path);
            }
        } else if (requestCode == 5) {
            // web调用文件操作后相关的回调
            Uri uri = data == null ? null : data.getData();
            // There are two callback slots, chooserValue for a single Uri and chooserFilePath for
            // an array; the pending one is answered and then cleared so it is never answered
            // twice.
            if (mNativeMethod.chooserValue != null) {
                mNativeMethod.chooserValue.onReceiveValue(uri);
                mNativeMethod.chooserValue = null;
            } else if (mNativeMethod.chooserFilePath != null) {
                chooserFilePathResult(data);
            }
        }
        if (resultCode == 9001) {
            if (data == null) {
                return;
            }
            data.getStringExtra("code");
        }
    }

    /**
     * The scan text always goes to the page first. isRedirect works as a one-scan opt-out: when
     * false, nothing is opened and it is set back to true for the next scan; when true, only text
     * beginning with HttpClient.SERVER opens a new EditWebViewActivity with the navigation bar
     * shown and "{}" as options.
     */
    private void checkScanResult(String result) {
        mNativeMethod.scanSuccess(result);
        if (mNativeMethod.isRedirect) {
            if (result.startsWith(HttpClient.SERVER)) {
                Intent it = new Intent();
                it.putExtra("isNavgationBarHidden", false);
                it.putExtra("url", result);
                it.putExtra("options", "{}");
                it.setClass(this, EditWebViewActivity.class);
                startActivity(it);
            }
        } else {
            mNativeMethod.isRedirect = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and stopped before destroy(), so it is torn down
        // while no longer in the view tree.
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
        // The client exists because onCreate calls location(); it is stopped only if the page
        // started it, and then released.
        if (mLocationClient.isStarted()) {
            mLocationClient.stopLocation();
        }
        mLocationClient.onDestroy();
    }

    /**
     * 高德地图监听
     */
    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Null updates are ignored and only error code 0 counts as a fix.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    String adCode = aMapLocation.getAdCode();
                    String area = aMapLocation.getDistrict();
                    String[] codes = getResources().getStringArray(R.array.area_code);
                    String[] pinyins = getResources().getStringArray(R.array.area_pinyin);
                    String[] names = getResources().getStringArray(R.array.area_name);
                    // area_code, area_pinyin and area_name are read as parallel arrays, so entry i
                    // of each describes the same area. Each matching code sends one 1001 message,
                    // and if adCode matches nothing the page gets no message at all.
                    for (int i = 0; i < codes.length; i++) {
                        if (TextUtils.equals(codes[i], adCode)) {
                            JsonObject json = new JsonObject();
                            json.addProperty("code", "1001");
                            json.addProperty("pinyin", pinyins[i]);
                            json.addProperty("name", names[i]);
                            mNativeMethod.location(json.toString());
                        }
                    }
                    Logger.i("当前位置:" + area);
                    // Locating stops after the first successful fix, so one start() yields at most
                    // one answer.
                    mLocationClient.stopLocation();
                } else {
                    locationCount = locationCount + 1;
                    Logger.e("AmapError location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                    // Failure is reported only when the count exceeds 5: failures one to five are
                    // just logged, and the sixth stops the client, resets the count to 0 and sends
                    // code 1002.
                    if (locationCount > 5) {
                        mLocationClient.stopLocation();
                        locationCount = 0;
                        JsonObject json = new JsonObject();
                        json.addProperty("code", "1002");
                        mNativeMethod.location(json.toString());
                    }
                }
            }
        }
    };

    /**
     * Only creates the client and attaches the listener; locating begins later, when NativeMethod
     * calls start().
     */
    protected void location() {
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(locationListener);
    }

    NativeMethod.OnLocationListener onLocationListener = new NativeMethod.OnLocationListener() {
        @Override
        public void start() {
            mLocationClient.startLocation();
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void chooserFilePathResult(Intent intent) {
        // clipData holds multi-selection items. When the intent also has a data string, that
        // single Uri replaces the clip results, and with neither present null is delivered.
        Uri[] results = null;
        String dataString = intent == null ? null : intent.getDataString();
        ClipData clipData = intent == null ? null : intent.getClipData();
        if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                results[i] = item.getUri();
            }
        }
        if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
        }
        mNativeMethod.chooserFilePath.onReceiveValue(results);
        // Cleared after delivery so this callback is answered only once.
        mNativeMethod.chooserFilePath = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-shot handoff through shared preferences: the flag is cleared and the code reset to
        // the "-1" sentinel before delivery, so coming back to this screen does not resend the
        // same code.
        boolean isWeiXinLogin = SharedPreferencesUtil.getBoolean("app", "isWeiXinLogin", false);
        if (isWeiXinLogin) {
            SharedPreferencesUtil.putBoolean("app", "isWeiXinLogin", false);
            String code = SharedPreferencesUtil.getString("app", "wx_user", "-1");
            SharedPreferencesUtil.putString("app", "wx_user", "-1");
            if (!TextUtils.equals(code, "-1")) {
                mNativeMethod.weiXinLoginSuccess(code);
            }
        }
    }

}
