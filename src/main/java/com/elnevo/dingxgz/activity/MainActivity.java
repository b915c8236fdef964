/*
 * Launcher activity that hosts a single WebviewFragment showing HttpClient.SERVER, and passes key
 * presses and activity results on to that fragment. The fragment's url and tag must be set before
 * it is added in onCreate.
 */
package com.elnevo.dingxgz.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnevo.dingxgz.fragment.WebviewFragment;
import com.elnevo.dingxgz.utils.HttpClient;

/**
 * 启动页: 在 WebviewFragment 里显示首页
 */
public class MainActivity extends Activity {

    /**
     * Created together with the activity, so onCreate can set url and tag before the fragment is
     * added.
     */
    protected WebviewFragment mFragment = new WebviewFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment.url = HttpClient.SERVER;
        mFragment.tag = "home";
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment, mFragment.tag).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees each key first. Only when it returns false does the platform's default
        // handling run.
        return mFragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started on this activity come back here rather than to the
        // fragment, so each one is passed on for the page to receive.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }
}
