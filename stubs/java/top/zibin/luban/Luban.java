// Stand-in for the Luban image compressor (not served): decodes the image at half size, writes
// it as a JPEG into the cache dir and tells the listener.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String path;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            this.path = path;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub runs synchronously: every callback fires on the calling thread before launch
         * returns. Real Luban compresses on a background thread and posts its callbacks to the
         * main thread.
         */
        public void launch() {
            listener.onStart();
            File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(file)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap == null) {
                    throw new IOException("not an image: " + path);
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                listener.onSuccess(file);
            } catch (IOException e) {
                listener.onError(e);
            }
        }
    }
}
