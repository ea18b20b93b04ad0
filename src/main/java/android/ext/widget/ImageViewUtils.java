package android.ext.widget;

import android.content.Context;
import android.content.res.Resources;
import android.ext.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews in the background. A url is either a network (or any java.net.URL)
 * address or "res://name" for a drawable of the application. Decoded bitmaps are kept in a memory
 * cache; only the last request made for a view is applied to it.
 */
public class ImageViewUtils {

    public static interface ImageListener {
        public void onLoad(Drawable d);

        public void onError(Exception e);
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The url each view waits for; the views are only touched on the UI thread. */
    private static final WeakHashMap<ImageView, String> REQUESTS = new WeakHashMap<ImageView, String>();

    public static void setImageBitmap(ImageView view, String url) {
        setImageBitmap(view, url, null);
    }

    /**
     * Shows the image at url in view. A null url clears the view and cancels its pending load.
     */
    public static void setImageBitmap(final ImageView view, final String url, final ImageListener listener) {
        REQUESTS.remove(view);

        if (url == null) {
            view.setImageDrawable(null);
            return;
        }

        if (url.startsWith("res://")) {
            setResource(view, url.substring(6), listener);
            return;
        }

        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            setBitmap(view, cached, listener);
            return;
        }

        view.setImageDrawable(null);
        REQUESTS.put(view, url);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;

                try {
                    bitmap = decode(view.getContext(), url);
                    CACHE.put(url, bitmap);
                } catch (Exception e) {
                    error = e;
                }

                final Bitmap loadedBitmap = bitmap;
                final Exception loadError = error;

                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Another url (or none) was asked for this view in the meantime.
                        if (!url.equals(REQUESTS.get(view))) return;
                        REQUESTS.remove(view);

                        if (loadedBitmap != null) setBitmap(view, loadedBitmap, listener);
                        else if (listener != null) listener.onError(loadError);
                    }
                });
            }
        });
    }

    public static void setImageResource(ImageView view, int resId) {
        REQUESTS.remove(view);
        view.setImageResource(resId);
    }

    /** Through the app's decoder, with the sample size of the settings. */
    private static Bitmap decode(Context context, String url) throws IOException {
        Bitmap bitmap = new BitmapFactory.HttpDecoder().decodeUrl(context, url);
        if (bitmap == null) throw new IOException("Cannot decode image " + url);
        return bitmap;
    }

    private static void setBitmap(ImageView view, Bitmap bitmap, ImageListener listener) {
        Drawable d = new BitmapDrawable(view.getResources(), bitmap);
        view.setImageDrawable(d);
        if (listener != null) listener.onLoad(d);
    }

    private static void setResource(ImageView view, String name, ImageListener listener) {
        Resources res = view.getResources();
        String packageName = view.getContext().getPackageName();
        int id = res.getIdentifier(name, "drawable", packageName);
        if (id == 0) id = res.getIdentifier(name, "mipmap", packageName);

        if (id != 0) {
            view.setImageResource(id);
            if (listener != null) listener.onLoad(view.getDrawable());
        } else {
            view.setImageDrawable(null);
            if (listener != null) listener.onError(new Resources.NotFoundException(name));
        }
    }
}
