/*
 * Downloads one image on a background thread. It then hands the decoded Bitmap, or null when
 * loading failed, to a callback on the main thread. Each instance owns a single-thread executor
 * that is shut down right after its first task is queued.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jp.zenvanex.omotenashi.core.OmoteLog;

class UtilImageLoader {
    public UtilImageLoader(CyPushImageLoaderCallback callback) {
        _callback = callback;
    }

    final CyPushImageLoaderCallback _callback;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Only the first argument is used as the URL. Calling with no arguments throws
     * ArrayIndexOutOfBoundsException from the LoadCallable constructor before anything is queued.
     * A second call on the same instance is rejected by the shut-down executor.
     */
    public void loadAsync(String... params) {
        Callable<Bitmap> callable = new LoadCallable(params);
        FutureTask<Bitmap> future = new FutureTask<Bitmap>(callable) {
            @Override
            public void done() {
                if (_callback != null) {
                    try {
                        final Bitmap result = this.get();
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(result));
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // 画像なしで通知する
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(null));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        executorService.execute(future);
        executorService.shutdown();
    }

    private static class LoadCallable implements Callable<Bitmap> {

        String imageUrl;

        LoadCallable(String... params) {
            imageUrl = params[0];
        }

        @Override
        public Bitmap call() {
            return getBitmapFromURL(imageUrl);
        }
    }

    public interface CyPushImageLoaderCallback {
        void callback(Bitmap result);
    }

    public static Bitmap getBitmapFromURL(String src) {
        Bitmap image = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, and network or URL errors are
            // logged and also give null. Callers must therefore handle a null Bitmap.
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", src);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return image;
    }
}
