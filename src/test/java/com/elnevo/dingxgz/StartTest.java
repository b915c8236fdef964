package com.elnevo.dingxgz;

import static android.app.Activity.RESULT_OK;
import static com.elnevo.dingxgz.activity.webview.WebviewActivityTest.call;
import static com.elnevo.dingxgz.activity.webview.WebviewActivityTest.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.elnevo.dingxgz.activity.MainActivity;
import com.elnevo.dingxgz.application.GzApplication;
import com.elnevo.dingxgz.jsbridge.BridgeWebView;
import com.elnevo.dingxgz.utils.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: GzApplication and the launcher show the home page, and hand the page's jobs to it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final MainActivity home = Robolectric.setupActivity(MainActivity.class);
    private final BridgeWebView page = home.findViewById(R.id.web_view);

    @Test
    public void homePageLoadsAndAnswersThroughTheBridge() {
        assertSame(home.getApplication(), GzApplication.getInstance());
        assertEquals(HttpClient.SERVER, shadowOf(page).getLastLoadedUrl());
        call(page, "navigationGet", null);
        assertNull(received(page, "cb0"));
    }

    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void homePageHoldsTheBackKeyOnce() {
        call(page, "keyBack", null);
        back();
        assertEquals("", received(page, "keyBack"));
        assertFalse(home.isFinishing());
        back();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homePageRedirectsAgainAfterANoRedirectScan() {
        Intent scanned = new Intent().putExtra("scanResult", "http://localhost/a");
        call(page, "scan", "false");
        Intent scan = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(scan, RESULT_OK, scanned);
        assertNull(shadowOf(home).getNextStartedActivity());
        call(page, "scan", null);
        shadowOf(home).receiveResult(scan, RESULT_OK, scanned);
        assertEquals("http://localhost/a", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}
