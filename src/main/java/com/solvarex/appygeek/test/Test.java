package com.solvarex.appygeek.test;

import android.content.Context;
import android.ext.preference.Preferences;

/**
 * The A/B test bucket of this install: -1 for none, else a type of NAMES. Type 0 gets the
 * wizard with account creation, type 4 no wizard, the others the wizard with topics.
 */
public class Test
{
    private static final String[] NAMES = {
        "None",
        "Wizard with account creation",
        "Wizard with topics 1",
        "Wizard with topics 2",
        "Wizard with topics 3",
        "No wizard",
    };

    public static int getType(Context context)
    {
        return Preferences.getSharedPreferences(context, Test.class).getInt("type", -1);
    }

    public static void setType(Context context, int type)
    {
        Preferences.getSharedPreferences(context, Test.class).edit().putInt("type", type).apply();
    }

    /**
     * Throws an IndexOutOfBoundsException past the last type.
     */
    public static String getName(int type)
    {
        return NAMES[type + 1];
    }
}
