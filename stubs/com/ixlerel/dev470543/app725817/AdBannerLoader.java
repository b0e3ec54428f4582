package com.ixlerel.dev470543.app725817;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK exists here, so it loads and shows no ad and the screens'
 * ad area (contentAdLayout) stays empty.
 */
public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    /** Would put a banner into adLayout; shows none. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banners shown; there are none. */
    public static void refresh() {
    }
}
