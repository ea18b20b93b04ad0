/*
 * Both codes come from the same operator string, read again from TelephonyManager on each call; a
 * missing service or operator becomes an empty string, which yields 0.
 */
package com.cm.kinfoc;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Country and network codes from the network operator ("310260" gives 310 and 260); 0 when
 * unknown.
 */
public class KInfocCommon {

    public static int getMCC(Context context) {
        String operator = getOperator(context);
        // A string of exactly three characters has no network part and gives 0 here too, not the
        // country code.
        return operator.length() > 3 ? parse(operator.substring(0, 3)) : 0;
    }

    public static int getMNC(Context context) {
        String operator = getOperator(context);
        return operator.length() > 3 ? parse(operator.substring(3)) : 0;
    }

    private static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A non-numeric part counts as unknown.
            return 0;
        }
    }
}
