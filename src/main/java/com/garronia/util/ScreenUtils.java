package com.garronia.util;

import android.content.Context;

/**
 * Screen measures.
 */
public class ScreenUtils {

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Raw pixels, not dp, for whichever orientation is current.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
