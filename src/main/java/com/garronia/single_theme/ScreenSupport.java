package com.garronia.single_theme;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;

/**
 * What AbstractActivity and AbstractFragmentActivity do alike: the header title, the loading
 * overlay and error messages.
 */
final class ScreenSupport {

    /**
     * The tag lets showLoading find its overlay again, so it neither stacks copies nor loses one
     * it must remove.
     */
    static final String LOADING_TAG = "loading_overlay";

    private ScreenSupport() {
    }

    static void setupHeader(Activity activity, String title) {
        // A screen without lblHeaderTitle gets no title and no error.
        TextView titleView = activity.findViewById(R.id.lblHeaderTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lays a progress spinner over the whole content, which also takes the touches meant for the
     * screen below, until it is hidden again.
     */
    static void showLoading(Activity activity, boolean show) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.findViewWithTag(LOADING_TAG);
        // Showing twice adds only one overlay, and hiding when none is shown does nothing. One
        // hide removes it however many shows came before.
        if (show && overlay == null) {
            FrameLayout layout = new FrameLayout(activity);
            layout.setTag(LOADING_TAG);
            // A clickable view takes the touches, so they never reach the screen below.
            layout.setClickable(true);
            // The alpha 0x66 is 102/255, about 40% black.
            layout.setBackgroundColor(0x66000000);
            layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Added last, the overlay draws above everything else in the content frame.
            content.addView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (!show && overlay != null) {
            content.removeView(overlay);
        }
    }

    static void showError(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
