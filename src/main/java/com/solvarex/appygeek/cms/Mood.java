package com.solvarex.appygeek.cms;

import android.graphics.Bitmap;

/**
 * A mood a news can be rated with, as API.getMood returns it.
 */
public class Mood
{
    public String id;
    public Bitmap icon;
}
