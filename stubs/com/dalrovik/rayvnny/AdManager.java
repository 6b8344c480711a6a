/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad and lets the screen run.
 */
package com.dalrovik.rayvnny;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would fill the layout with a content ad; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would load fresh ads; the stand-in has none. */
    public static void refresh() {
    }
}
