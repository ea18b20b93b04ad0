// Stand-in for Yandex Metrica's activate(Context, String), which the served mobmetricalib 3.0.0 lacks: it keeps the keys it is sent.
package com.yandex.metrica;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class YandexMetrica {
    public static final List<String> EVENTS = new ArrayList<String>();

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
        EVENTS.add("activate " + apiKey);
    }
}
