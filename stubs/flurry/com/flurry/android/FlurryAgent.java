package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK: no served version has these two calls, and an analytics
 * service is not rebuilt here. Both calls do nothing; no event is recorded or sent.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }
}
