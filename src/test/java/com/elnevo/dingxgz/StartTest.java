/*
 * Robolectric tests of the launcher. They check that the home page loads SERVER and answers
 * through the bridge, that a cancelled file input yields null, that the back key is held only
 * once, and that a no-redirect scan affects one scan only. They reuse the bridge helpers from
 * WebviewActivityTest.
 */
package com.elnevo.dingxgz;

import static android.app.Activity.*;
import static com.elnevo.dingxgz.activity.webview.WebviewActivityTest.*;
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

/** The start: GzApplication and the launcher show the home page and hand it its jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A fresh, fully set-up MainActivity for each test, since JUnit builds a new instance per
     * test.
     */
    private final MainActivity home = Robolectric.setupActivity(MainActivity.class);
    /**
     * The home page's bridge view, found by id inside the fragment's layout.
     */
    private final BridgeWebView page = home.findViewById(R.id.web_view);

    @Test
    public void homePageLoadsAndAnswersThroughTheBridge() {
        assertSame(home.getApplication(), GzApplication.getInstance());
        assertEquals(HttpClient.SERVER, shadowOf(page).getLastLoadedUrl());
        // No options were ever stored on the home page, so navigationGet answers callback "cb0"
        // with null.
        call(page, "navigationGet", null);
        assertNull(received(page, "cb0"));
    }

    @Test
    public void homePageFileInputGetsNullWhenCancelled() {
        // With RESULT_CANCELED and no data, the file input's callback receives null rather than an
        // empty array.
        assertNull(chosen(page, home, RESULT_CANCELED, null));
    }

    /**
     * A full press, down then up, as a device sends it.
     */
    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void homePageHoldsTheBackKeyOnce() {
        // The first back press after the keyBack request is held and sends the page keyBack with
        // empty data. The second press finishes the activity.
        call(page, "keyBack", null);
        back();
        assertEquals("", received(page, "keyBack"));
        assertFalse(home.isFinishing());
        back();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homePageRedirectsAgainAfterANoRedirectScan() {
        // A scanned link under SERVER, which a normal scan would open.
        Intent scanned = new Intent().putExtra("scanResult", HttpClient.SERVER + "a");
        // Data "false" turns off the redirect, so the first result opens nothing.
        call(page, "scan", "false");
        Intent scan = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(scan, RESULT_OK, scanned);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Without "false" the redirect is back, and the same result now opens the link.
        call(page, "scan", null);
        shadowOf(home).receiveResult(scan, RESULT_OK, scanned);
        assertEquals(HttpClient.SERVER + "a", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}
