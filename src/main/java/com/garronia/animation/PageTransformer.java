package com.garronia.animation;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a page out as it slides away from the centre.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Alpha falls linearly with distance from the centre. Position 0.25 gives 0.75, and a page
        // one width away or farther gives 0.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
