/*
 * Application entry point that keeps a static reference to itself, initialises shared preferences
 * and the logger, and registers the app with the WeChat open SDK. The created IWXAPI is kept in a
 * public field.
 */
package com.elnevo.dingxgz.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elnevo.dingxgz.utils.SharedPreferencesUtil;

public class GzApplication extends Application {

    private static GzApplication instance;

    public final String WX_OPEN_APP_ID = "YOUR_WX_APP_ID";//申请的ID
    public IWXAPI iwxapi;//微信openapi

    /**
     * Returns null until onCreate has run.
     */
    public static GzApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Initialised before the rest of startup so that later code can use the preferences
        // helper.
        SharedPreferencesUtil.init(this);
        // Log lines carry no thread info and no method trace, and every line is tagged "app".
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)  // 可选择是否显示线程信息
                .methodCount(0)         // 显示方法的个数
                .methodOffset(7)        // 设置偏移的方法个数
                .tag("app")            // 每个log打印的tag
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        registerWeiXin();
    }

    /**
     * Creates the API object and registers the app id, then registers it again each time the
     * WeChat refresh broadcast arrives. The receiver is registered on the application itself, so
     * it keeps listening for the application's lifetime.
     */
    private void registerWeiXin(){
        iwxapi = WXAPIFactory.createWXAPI(this, WX_OPEN_APP_ID, true);

        //向微信注册app
        iwxapi.registerApp(WX_OPEN_APP_ID);

        //收到微信刷新广播时重新注册
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iwxapi.registerApp(WX_OPEN_APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }
}
