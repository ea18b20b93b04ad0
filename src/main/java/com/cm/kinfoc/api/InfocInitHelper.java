/*
 * Entry point that hands the app context to the KInfocClient singleton.
 */
package com.cm.kinfoc.api;

import android.content.Context;

import com.cm.kinfoc.KInfocClient;

public class InfocInitHelper {

    public static void init(Context context) {
        KInfocClient.getInstance().init(context);
    }
}
