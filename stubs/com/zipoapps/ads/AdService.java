// Stand-in for the ad service. No ads are rebuilt: every banner request answers "no ad", and the
// app's notes to the service (intro seen, skip the next return) are only kept.
package com.zipoapps.ads;

import android.view.View;

import com.zipoapps.ads.config.PHAdSize;
import com.zipoapps.premiumhelper.util.PHResult;

import io.reactivex.Single;

public final class AdService {
    public static volatile boolean introComplete;
    public static volatile boolean skipNextAppReturn;

    public static Single<PHResult<View>> loadBanner(PHAdSize size) {
        return Single.error(new IllegalStateException("no ad"));
    }

    public static void setIntroComplete(boolean complete) {
        introComplete = complete;
    }

    public static void skipNextAppReturn() {
        skipNextAppReturn = true;
    }
}
