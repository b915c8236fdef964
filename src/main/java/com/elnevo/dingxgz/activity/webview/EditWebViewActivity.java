/*
 * Reuses all of WebviewActivity's setup, then applies AndroidBug5497Workaround to the root content
 * view; scanned server links are opened in this screen.
 */
package com.elnevo.dingxgz.activity.webview;

import android.os.Bundle;

import com.elnevo.dingxgz.utils.AndroidBug5497Workaround;

public class EditWebViewActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 解决显示键盘的时候，布局被压扁的问题
        AndroidBug5497Workaround.assistActivity(findViewById(android.R.id.content));
    }

}
