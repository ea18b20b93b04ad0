/*
 * Offers a choice between picking a gallery image and removing the picture, then reports through
 * the OnResultListener. Picking registers an activity-result listener and then starts an
 * ACTION_GET_CONTENT request. The returned Uri goes to save, which runs decode in an AsyncTask.
 * decode reads the image twice, first for its size and then sampled, scales it and writes it out
 * as a JPEG. Every outcome ends in exactly one of onSuccess, onFailure or onCancel.
 */
package com.solvarex.appygeek.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.os.OnResultListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solvarex.appygeek.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks a picture from the device's gallery, or none. The listener gets a JPEG file of at most
 * SIZE pixels a side in the cache folder (the caller deletes it), or null to remove the picture.
 */
public class ImagePicker
{
    /**
     * Request code that ties a result to this picker; results with any other code are ignored.
     */
    private static final int REQUEST = 4242;
    private static final int SIZE = 512;

    private final Activity m_activity;

    public ImagePicker(Activity activity)
    {
        m_activity = activity;
    }

    public void show(final OnResultListener<File> listener)
    {
        String[] items = { m_activity.getString(R.string.image_picker_pick), m_activity.getString(R.string.image_picker_remove) };
        new AlertDialog.Builder(m_activity)
            .setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item 0 is pick; item 1 is remove, reported as a success with a null file.
                    if (which == 0)
                        pick(listener);
                    else
                        listener.onSuccess(null);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Back or a tap outside the dialog picks nothing.
                    listener.onCancel();
                }
            })
            .show();
    }

    private void pick(final OnResultListener<File> listener)
    {
        // Registered before the request starts, so the result cannot arrive unheard.
        m_activity.addOnActivityResultListener(new Activity.OnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                if (requestCode != REQUEST)
                    return;
                // Drops itself after its own result, so a later pick does not find two listeners
                // answering.
                m_activity.removeOnActivityResultListener(this);
                // No result, a cancelled picker, or a result without a Uri all count as a cancel.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                    save(data.getData(), listener);
                else
                    listener.onCancel();
            }
        });
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try
        {
            m_activity.startActivityForResult(intent, REQUEST);
        }
        catch (Exception e)
        {
            // For example, when no app handles ACTION_GET_CONTENT.
            listener.onFailure(e);
        }
    }

    private void save(final Uri uri, final OnResultListener<File> listener)
    {
        new AsyncTask<Object>(m_activity)
        {
            @Override
            protected void doInBackground()
            {
                try
                {
                    // A File or the caught exception travels as one Object, so the listener is
                    // only called from onProgressUpdate, never from doInBackground.
                    publishProgress(decode(uri));
                }
                catch (Exception e)
                {
                    publishProgress(e);
                }
            }

            @Override
            protected void onProgressUpdate(Object result)
            {
                // Anything that is not a File is the exception from doInBackground.
                if (result instanceof File)
                    listener.onSuccess((File)result);
                else
                    listener.onFailure((Exception)result);
            }
        }.execute();
    }

    private File decode(Uri uri) throws Exception
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads the dimensions only; no pixels are allocated.
        options.inJustDecodeBounds = true;
        InputStream in = m_activity.getContentResolver().openInputStream(uri);
        try
        {
            BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            in.close();
        }
        // outWidth stays non-positive when the stream cannot be decoded.
        if (options.outWidth <= 0)
            throw new Exception("Not an image: " + uri);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while the halved result still reaches SIZE: for 3000x2000,
        // 3000/2 and 3000/4 reach 512 but 3000/8 = 375 does not, so inSampleSize is 4, giving
        // about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SIZE)
            options.inSampleSize *= 2;
        Bitmap bitmap;
        in = m_activity.getContentResolver().openInputStream(uri);
        try
        {
            // A fresh stream, since the bounds pass consumed the first one.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            in.close();
        }

        // Sampling only gets within a power of two; this scales exactly, so 750x500 gives a scale
        // of 512/750 and a 512x341 result, while smaller images keep their size.
        float scale = Math.min(1, (float)SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);

        // A unique name in the cache folder, so successive picks don't overwrite each other.
        File file = File.createTempFile("picture", ".jpg", m_activity.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        finally
        {
            out.close();
        }
        return file;
    }
}
