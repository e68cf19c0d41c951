package co.a.a.a;

import android.content.Context;

/**
 * Screen measures.
 */
public class e_2 {

    /**
     * The screen's width in pixels.
     */
    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
