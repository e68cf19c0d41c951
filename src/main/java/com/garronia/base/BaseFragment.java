package com.garronia.base;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garronia.analytics.Analytics;
import com.garronia.application.AppConfig;
import com.garronia.application.MyApplication;

/**
 * Base of the app's fragments: the inflated root view, the theme colours from the settings, and
 * analytics.
 */
public abstract class BaseFragment extends Fragment {

    protected ViewGroup rootView;
    /**
     * This is read when the fragment is constructed, so MyApplication.onCreate must already have
     * run. The same Theme object is shared by every fragment.
     */
    protected AppConfig.Theme theme = MyApplication.getInstance().config.theme;

    /**
     * Looks up the fragment's views in rootView; each fragment adds its own.
     */
    protected void initViews() {
    }

    protected void trackEvent(String category, String action, String label) {
        Analytics.event(category, action, label);
    }

    protected void trackScreen(String screenName) {
        Analytics.screen(screenName);
    }
}
