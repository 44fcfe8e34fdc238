// Stand-in for the ad SDK's banner size type (the ad service is not rebuilt here).
package com.zipoapps.ads.config;

import android.content.Context;

public final class PHAdSize {
    public final int widthDp;

    private PHAdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    /** A banner as wide as the screen. */
    public static PHAdSize adaptiveAnchoredBanner(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new PHAdSize((int) (metrics.widthPixels / metrics.density));
    }
}
