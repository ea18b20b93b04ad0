package com.solvarex.appygeek.cms;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Flows kept on the device, one file per tag id under files/flows, so news can be read
 * without the network.
 */
public final class Cache
{
    private static final String TAG = "Cache";

    private static File getDir(Context context)
    {
        return new File(context.getFilesDir(), "flows");
    }

    private static AtomicFile getFile(Context context, int tagId)
    {
        return new AtomicFile(new File(getDir(context), tagId + ".json"));
    }

    /**
     * The news newsId from the cached flow of tag, or null.
     */
    public static News getNews(Context context, Tag tag, int newsId)
    {
        ArrayList<News> flow = loadFlow(context, tag);
        if (flow != null)
            for (News news : flow)
                if (news.id == newsId)
                    return news;
        return null;
    }

    /**
     * Bytes used by the cached flows.
     */
    public static synchronized long getSize(Context context)
    {
        long size = 0;
        File[] files = getDir(context).listFiles();
        if (files != null)
            for (File file : files)
                size += file.length();
        return size;
    }

    public static synchronized void clear(Context context)
    {
        File[] files = getDir(context).listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    /**
     * The cached flow of tag, or null when none is cached.
     */
    static synchronized ArrayList<News> loadFlow(Context context, Tag tag)
    {
        AtomicFile file = getFile(context, tag.id);
        if (!file.getBaseFile().exists())
            return null;
        try
        {
            InputStream in = file.openRead();
            try
            {
                return Parser.parseFlow(in, null);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot read flow " + tag.id, e);
            return null;
        }
    }

    /**
     * Keeps flow as the cached flow of tag; null removes it.
     */
    static synchronized void saveFlow(Context context, Tag tag, ArrayList<News> flow)
    {
        AtomicFile file = getFile(context, tag.id);
        if (flow == null)
        {
            file.delete();
            return;
        }
        getDir(context).mkdirs();
        FileOutputStream out = null;
        try
        {
            out = file.startWrite();
            Writer.writeFlow(out, flow);
            file.finishWrite(out);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot write flow " + tag.id, e);
            if (out != null)
                file.failWrite(out);
        }
    }
}
