/*
 * Robolectric tests of each native job a WebviewActivity page can request through the bridge. A
 * test calls the bridge as page script would, answers the started activity with a result, and then
 * reads the last script evaluated on the page to see what the page received. The public static
 * helpers call, received and chosen are shared with StartTest. Media answers the MediaStore
 * queries these jobs make.
 */
package com.elnevo.dingxgz.activity.webview;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.elnevo.dingxgz.activity.ScanActivity;
import com.elnevo.dingxgz.jsbridge.BridgeWebView;
import com.elnevo.dingxgz.utils.HttpClient;
import com.elnevo.dingxgz.wxapi.WXEntryActivity;
import com.google.gson.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.*;
import java.net.InetSocketAddress;

import filepicker.FilePickerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** Each job from a WebviewActivity page, from the page's call to what it gets. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Registered under MediaStore's authority, so the activity's media calls and queries reach
     * Media.
     */
    private final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    /**
     * setup runs the activity through create, start and resume. The controller is kept so a test
     * can pause and resume it.
     */
    private final ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).setup();
    private final WebviewActivity activity = controller.get();
    private final BridgeWebView page = activity.mWebView;
    /**
     * A blank 20×10 image, which holds no QR code.
     */
    private final Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);

    /**
     * Calls send on the object registered as "nativeBridge", with callback id "cb0", just as the
     * injected script would.
     */
    public static void call(BridgeWebView page, String name, String data) {
        ((BridgeWebView) shadowOf(page).getJavascriptInterface("nativeBridge")).send(name, data, "cb0");
        // send posts its work to the main looper, and idling runs it before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String received(BridgeWebView page, String handler) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the final ')' and parses it as a JSON array.
        // For example, WebViewJavascriptBridge._handle("scanSuccess","u") becomes
        // ["scanSuccess","u"].
        JsonArray args = JsonParser.parseString("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]").getAsJsonArray();
        // The first argument is the handler name for _handle, or the callback id for _callback.
        assertEquals(handler, args.get(0).getAsString());
        // A JSON null comes back as Java null, so a null reply can be asserted.
        return args.get(1).isJsonNull() ? null : args.get(1).getAsString();
    }

    public static Uri[] chosen(BridgeWebView page, Activity host, int resultCode, Intent data) {
        // Starts as an empty array, so "never called" ({}) can be told apart from "called with
        // null".
        Uri[][] chosen = {{}};
        // Passes null params, because NativeMethod's chooser does not read them.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, null);
        // Answers the chooser activity that the callback just started.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), resultCode, data);
        return chosen[0];
    }

    /**
     * Calls a handler and returns the activity it started, or null if it started none.
     */
    private Intent started(String handler, String data) {
        call(page, handler, data);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void result(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /**
     * Writes the bitmap as a PNG to the path and returns the same path.
     */
    private String image(String path, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    private void assertCompressed(int type) {
        JsonObject json = JsonParser.parseString(received(page, "imageCompress")).getAsJsonObject();
        assertEquals(type, json.get("type").getAsInt());
        // The compressed file must exist and be non-empty.
        assertTrue(new File(json.get("path").getAsString()).length() > 0);
    }

    @Test
    public void takePhotoSendsTheCompressedCameraFile() throws Exception {
        Intent camera = started("takePhoto", null);
        // Fills the file the provider last received through call, as a camera would fill its
        // output.
        image(media.path, photo);
        // The camera returns no Intent when it writes to EXTRA_OUTPUT.
        result(camera, RESULT_OK, null);
        assertCompressed(1);
    }

    @Test
    public void choosePhotoSendsTheCompressedChosenFileAndNothingWithoutOne() throws Exception {
        Intent gallery = started("choosePhoto", null);
        // A cancelled gallery result must send the page nothing.
        result(gallery, RESULT_CANCELED, null);
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        // The provider's query will return this path for image 1.
        media.path = image(activity.getCacheDir() + "/chosen.png", photo);
        result(gallery, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertCompressed(2);
    }

    @Test
    public void imageCropSendsTheCroppedFile() {
        Intent crop = started("imageCrop", "/sdcard/a.jpg");
        // The output Uri is read from the request so it can be compared with what the page
        // receives.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        result(crop, RESULT_OK, new Intent());
        assertEquals(output.getPath(), received(page, "imageCropSuccess"));
    }

    @Test
    public void filePickerSendsTheTappedDocument() throws Exception {
        File doc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        doc.getParentFile().mkdirs();
        doc.createNewFile();
        Intent pick = started("filePicker", null);
        // The picker is started with the same Intent the handler sent.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // Tapping the first row picks the single file in Downloads.
        shadowOf(picker.getListView()).performItemClick(0);
        result(pick, RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(doc.getPath(), received(page, "filePickerSuccess"));
    }

    @Test
    public void fileInputGetsTheChosenUriOrNullWhenCancelled() {
        Uri uri = Uri.parse("content://media/external/file/1");
        assertArrayEquals(new Uri[]{uri}, chosen(page, activity, RESULT_OK, new Intent().setData(uri)));
        // The same chooser hands back null on cancel.
        assertNull(chosen(page, activity, RESULT_CANCELED, null));
    }

    private void scan(Intent request, Bitmap photo) throws IOException {
        // Each scan builds its own ScanActivity from the request, and that activity opens the
        // camera at once.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivity();
        image(media.path, photo);
        shadowOf(scanner).receiveResult(camera, RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        // Passes the scanner's own result code and Intent back to the page's activity.
        result(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scanSendsTheQrCodeAndOpensOnlyTheServersPageAndNothingWithoutACode() throws Exception {
        Intent request = started("scan", null);
        // The blank photo has no code, so the scan is cancelled and the page receives nothing.
        scan(request, photo);
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        // A link outside SERVER is not opened.
        result(request, RESULT_OK, new Intent().putExtra("scanResult", "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String url = HttpClient.SERVER + "a";
        // Draws the QR code pixel by pixel. i % 200 is x and i / 200 is y, so i = 201 is (1,1).
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 200 * 200; i++) {
            qr.setPixel(i % 200, i / 200, matrix.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE);
        }
        scan(request, qr);
        assertEquals(url, received(page, "scanSuccess"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // A link under SERVER opens in EditWebViewActivity with the same url.
        assertEquals(EditWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
    }

    @Test
    public void navigationOpensAPageWithOptionsAndGetsItsOptionsBack() {
        // Options go across as an object. isNavgationBarHidden false should leave the bar visible.
        Intent request = started("navigation", "{\"url\":\"http://localhost/b\",\"options\":{\"id\":7},\"isNavgationBarHidden\":false}");
        WebviewActivity next = Robolectric.buildActivity(WebviewActivity.class, request).setup().get();
        assertEquals("http://localhost/b", shadowOf(next.mWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, next.mNavgationBar.getVisibility());
        call(next.mWebView, "navigationGet", null);
        // The new page's navigationGet receives the options as text.
        assertEquals("{\"id\":7}", received(next.mWebView, "cb0"));
        // navigationBack finishes the page. Its options then reach the opener as navigationResult.
        call(next.mWebView, "navigationBack", "{\"done\":true}");
        assertTrue(next.isFinishing());
        result(request, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        assertEquals("{\"done\":true}", received(page, "navigationResult"));
    }

    @Test
    public void pageBarIsHiddenUnlessAskedForAndItsButtonsReloadAndClose() {
        assertEquals(View.GONE, activity.mNavgationBar.getVisibility());
        // Refresh reloads the page once, and close finishes the activity.
        activity.mRefreshWebPage.performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        activity.mCloseWebPage.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Delivers a location result with the given error code and district code straight to the
     * activity's listener.
     */
    private void located(int errorCode, String adCode) {
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(errorCode);
        location.setAdCode(adCode);
        activity.locationListener.onLocationChanged(location);
    }

    @Test
    public void locationSendsTheKnownDistrictOrTheSixthFailure() {
        boolean[] started = {false};
        // Replaced so that starting a location is only recorded and no real location is requested.
        activity.mLocationClient = new AMapLocationClient(activity) {
            @Override
            public void startLocation() {
                started[0] = true;
            }
        };
        call(page, "location", null);
        assertTrue(started[0]);
        // A fix with a district code the activity does not list, followed by five failures, sends
        // nothing. The sixth failure sends {"code":"1002"}.
        located(0, "110101");
        for (int i = 0; i < 5; i++) {
            located(12, null);
        }
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        located(12, null);
        assertEquals("{\"code\":\"1002\"}", received(page, "location"));
        // A listed district code sends its name and pinyin.
        located(0, "440106");
        assertEquals("{\"code\":\"1001\",\"pinyin\":\"tianhe\",\"name\":\"天河区\"}", received(page, "location"));
    }

    /**
     * Answers a login with the given error code and code "c1". Then it polls for up to 100 × 20 ms
     * while the HTTP thread runs, idling the main looper so the callback posted to it runs.
     */
    private WXEntryActivity answered(int errCode) throws InterruptedException {
        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "c1";
        entry.onResp(resp);
        for (int i = 0; i < 100 && !entry.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return entry;
    }

    @Test
    public void weiXinLoginGivesThePageTheServersUserUnlessCancelledOrTheServerIsDown() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the request's query back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/gzrest/weixin/login", exchange -> {
            byte[] body = ("{\"query\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Starts the login, which sets isWeiXinLogin.
        call(page, "weiXinLogin", null);
        // Nothing listens on port 1, so the login request fails.
        HttpClient.SERVER = "http://localhost:1/";
        // A cancel, a failed server and a working server must each finish the entry activity.
        assertTrue(answered(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing());
        assertTrue(answered(BaseResp.ErrCode.ERR_OK).isFinishing());
        HttpClient.SERVER = "http://localhost:" + server.getAddress().getPort() + "/";
        assertTrue(answered(BaseResp.ErrCode.ERR_OK).isFinishing());
        server.stop(0);
        // Pause and resume of the page's activity, after which the page must have received
        // weiXinLoginSuccess with the server's reply.
        controller.pause().resume();
        assertEquals("{\"query\":\"app_id=YOUR_WX_APP_ID&code=c1\"}", received(page, "weiXinLoginSuccess"));
    }

    /** MediaStore's part on a device: a scanned or chosen file is image 1. */
    public static class Media extends ContentProvider {
        public String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the path it was given, which the tests later fill or return from query, and
            // answers with the Uri of image 1.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding path in whatever single column was asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The remaining provider methods do nothing, since the tests only use call and query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
