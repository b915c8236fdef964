/*
 * Fragment form of the web page screen: it inflates the same layout, wires a NativeMethod bridge
 * and an AMap location client, and loads the url field if it was set before the view was created.
 * Results from screens launched for the page arrive in onActivityResult and are passed to
 * NativeMethod by request code, and locating starts only when NativeMethod calls the start
 * listener. Fragments get no back-key callback, so the host activity has to forward key presses to
 * onKeyDown.
 */
package com.elnevo.dingxgz.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;
import com.elnevo.dingxgz.R;
import com.elnevo.dingxgz.activity.webview.EditWebViewActivity;
import com.elnevo.dingxgz.jsbridge.BridgeWebView;
import com.elnevo.dingxgz.jsnative.NativeMethod;
import com.elnevo.dingxgz.utils.HttpClient;

import java.util.ArrayList;

import top.zibin.luban.Luban;

public class WebviewFragment extends Fragment {

    protected BridgeWebView mWebView;
    protected NativeMethod mNativeMethod;
    protected AMapLocationClient mLocationClient;
    protected int locationCount = 0;
    /**
     * Read only in onCreateView, so it must be assigned before the view is created; a later
     * assignment is not loaded.
     */
    public String url;
    public String tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_webview, container, false);
        mWebView = view.findViewById(R.id.web_view);
        // The bridge is bound to the host activity, so the fragment must already be attached when
        // its view is created.
        mNativeMethod = new NativeMethod(getActivity(), mWebView);
        mNativeMethod.registerHandler();
        // The listener is set before location() creates the client it starts, and both happen
        // before the page is loaded.
        mNativeMethod.setOnLocationListener(onLocationListener);
        location();
        if (url != null) {
            mWebView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // 拍照后的返回
            String path = mNativeMethod.filePath;
            // The photo path comes from NativeMethod, not from data, so null data does not skip
            // this branch.
            mNativeMethod.imageCompress(Luban.with(getActivity()).load(path), 1);
        } else if (requestCode == 2) {
            // 从相册选择后的返回
            if (data != null) {
                Uri uri = data.getData();
                // The gallery Uri is turned into a file path because Luban is loaded from a path.
                String path = mNativeMethod.imageRealPath(uri);
                mNativeMethod.imageCompress(Luban.with(getActivity()).load(path), 2);
            }
        } else if (requestCode == 3) {
            // 扫码后返回
            if (data != null) {
                String result = data.getStringExtra("scanResult");
                checkScanResult(result);
            }
        } else if (requestCode == 4) {
            // 点击返回键后返回
            if (data != null) {
                String result = data.getStringExtra("options");
                mNativeMethod.navigationResult(result);
            }
        } else if (requestCode == 234) {
            // 文件选择后返回
            if (data != null) {
                ArrayList docPaths = new ArrayList<>();
                // Only the first selected document is passed to the page.
                docPaths.addAll(data.getParcelableArrayListExtra("SELECTED_DOCS"));
                if (docPaths.size() > 0) {
                    String path = (String) docPaths.get(0);
                    mNativeMethod.filePickerSuccess(path);
                }
            }
        } else if (requestCode == 5) {
            // web调用文件操作后相关的回调
            Uri uri = data == null ? null : data.getData();
            // The single-Uri slot takes priority over the array slot, and the answered slot is
            // cleared so it is never answered twice.
            if (mNativeMethod.chooserValue != null) {
                mNativeMethod.chooserValue.onReceiveValue(uri);
                mNativeMethod.chooserValue = null;
            } else if (mNativeMethod.chooserFilePath != null) {
                chooserFilePathResult(data);
            }
        }
    }

    /**
     * The scan text always goes to the page. When isRedirect is false, it is only restored to
     * true, so exactly one scan skips opening a page; otherwise text starting with
     * HttpClient.SERVER opens EditWebViewActivity with the navigation bar shown.
     */
    private void checkScanResult(String result) {
        mNativeMethod.scanSuccess(result);
        if (mNativeMethod.isRedirect) {
            if (result.startsWith(HttpClient.SERVER)) {
                Intent it = new Intent();
                it.putExtra("isNavgationBarHidden", false);
                it.putExtra("url", result);
                it.putExtra("options", "{}");
                it.setClass(getActivity(), EditWebViewActivity.class);
                startActivity(it);
            }
        } else {
            mNativeMethod.isRedirect = true;
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is detached and stopped before destroy(), so it is torn down outside the
        // view tree.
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
        // The client exists once onCreateView has run; it is stopped if started, and then
        // released.
        if (mLocationClient.isStarted()) {
            mLocationClient.stopLocation();
        }
        mLocationClient.onDestroy();
    }

    /**
     * Not a Fragment callback: the host activity must call it and fall back to its own handling
     * when it returns false. A blocked back press resets the flag before keyBack, so only one
     * press is consumed per block.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mNativeMethod.keyBack == NativeMethod.KeyBackEnum.BLOCK_KEY_BACK) {
            mNativeMethod.keyBack = NativeMethod.KeyBackEnum.NO_BLOCK_KEY_BACK;
            mNativeMethod.keyBack();
            return true;
        }
        return false;
    }

    /**
     * 高德地图监听
     */
    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // On a fix, each area_code entry equal to adCode sends a 1001 message with the
                // pinyin and name at the same index, and locating stops after that first fix; no
                // match means no message.
                if (aMapLocation.getErrorCode() == 0) {
                    String adCode = aMapLocation.getAdCode();
                    String area = aMapLocation.getDistrict();
                    String[] codes = getResources().getStringArray(R.array.area_code);
                    String[] pinyins = getResources().getStringArray(R.array.area_pinyin);
                    String[] names = getResources().getStringArray(R.array.area_name);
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
                    mLocationClient.stopLocation();
                } else {
                    locationCount = locationCount + 1;
                    Logger.e("AmapError location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                    // Failures one to five are only logged; the sixth stops locating, resets the
                    // count and sends code 1002.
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
     * Uses getActivity(), so it can run only while attached; the client is created but not
     * started.
     */
    protected void location() {
        mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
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
        // When the intent has a data string, that single Uri replaces any clip items; with
        // neither, null is delivered.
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
        // Cleared so this callback is answered only once.
        mNativeMethod.chooserFilePath = null;
    }

}
