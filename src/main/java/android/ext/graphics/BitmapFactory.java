package android.ext.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Decodes bitmaps with the sample size of the settings, within the largest size a canvas draws. */
public class BitmapFactory {

    private static int s_sampleSize = 1;
    private static int s_maximumSize = 2048;

    public static void setSampleSize(int sampleSize) {
        s_sampleSize = Math.max(1, sampleSize);
    }

    /** Records the largest bitmap side the canvas can draw, and returns it. */
    public static int getMaximumSize(Canvas canvas) {
        s_maximumSize = Math.min(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
        return s_maximumSize;
    }

    /** Decodes data, sampled down by the sample size and further until it fits the maximum size. */
    private static Bitmap decodeByteArray(byte[] data) {
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = s_sampleSize;
        while (options.outWidth / sampleSize > s_maximumSize || options.outHeight / sampleSize > s_maximumSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static class HttpDecoder {

        /** Downloads (or reads, for a file url) and decodes the image at url; null when it cannot be decoded. */
        public Bitmap decodeUrl(Context context, String url) throws IOException {
            final URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
                }
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return decodeByteArray(out.toByteArray());
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
