/*
 * Takes one camera photo into a fixed cache file and reads a QR code from it. On success the text
 * goes back as the "scanResult" extra with RESULT_OK. Otherwise the activity finishes with no
 * result set, which the caller receives as RESULT_CANCELED. The camera is started from onCreate,
 * and every return from it ends the activity.
 */
package com.elnevo.dingxgz.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.orhanobut.logger.Logger;

import java.io.File;

/**
 * 扫码: 用相机拍照, 识别其中的二维码, 以 scanResult 返回; 没有识别到则取消
 */
public class ScanActivity extends Activity {

    /**
     * Named in onCreate and read again in onActivityResult, which is how the photo's location
     * survives the camera round trip.
     */
    protected File mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhoto = new File(getExternalCacheDir(), "scan.jpg");
        // Removes the previous scan's photo, so a cancelled capture leaves no file and an old code
        // cannot be read again.
        mPhoto.delete();
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhoto));
        startActivityForResult(it, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither code is checked. A missing or unreadable file gives null, which skips decoding.
        Bitmap bitmap = BitmapFactory.decodeFile(mPhoto.getPath());
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel, row after row. A 20×10 photo gives 200 entries, which
            // RGBLuminanceSource turns into grey levels.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("scanResult", text));
            } catch (Exception e) {
                Logger.e(e, "scan");
            }
        }
        finish();
    }
}
