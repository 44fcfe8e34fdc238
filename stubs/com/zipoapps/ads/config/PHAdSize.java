// Stand-in for the ad SDK's banner size type (the ad service is not rebuilt here).
package com.zipoapps.ads.config;

import android.content.Context;

public final class PHAdSize {

    /** A banner as wide as the screen. */
    public static PHAdSize adaptiveAnchoredBanner(Context context) {
        return new PHAdSize();
    }
}
