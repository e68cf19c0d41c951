package com.garronia.single_theme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garronia.analytics.Analytics;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.AppConfig;
import com.garronia.application.MyApplication;

/**
 * Base of the app's plain screens: the layout extras, the app config, the header, the loading
 * overlay, error messages and the network-failed layout whose retry button calls refresh.
 */
public abstract class AbstractActivity extends Activity {

    /**
     * This is always "AbstractActivity" unless a subclass reassigns it, since getSimpleName is
     * taken from this class, not the runtime one.
     */
    protected String tag = AbstractActivity.class.getSimpleName();
    protected String layoutName;
    protected String layoutCode;
    protected LinearLayout networkFailedLayout;
    protected AppConfig appConfig;
    protected boolean skipSetup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same AppConfig object is shared by every screen.
        appConfig = MyApplication.getInstance().config;
    }

    /**
     * Looks up the screen's views once its layout is set; each screen adds its own.
     */
    protected void initViews() {
    }

    protected void setupHeader(String title) {
        ScreenSupport.setupHeader(this, title);
    }

    public void showLoading(boolean show) {
        ScreenSupport.showLoading(this, show);
    }

    public void showError(String message) {
        ScreenSupport.showError(this, message);
    }

    public void showNetworkError(String message) {
        // This does nothing until a screen sets networkFailedLayout. The layout must contain
        // lblNetworkError.
        if (networkFailedLayout != null) {
            ((TextView) networkFailedLayout.findViewById(R.id.lblNetworkError)).setText(message);
            networkFailedLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideNetworkError() {
        if (networkFailedLayout != null) {
            networkFailedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The network-failed layout's retry button; screens that load data reload it here.
     */
    public void refresh(View view) {
    }

    protected void trackScreen(String screenName) {
        Analytics.screen(screenName);
    }

    protected void logEvent(String category, String action, String label) {
        Analytics.event(category, action, label);
    }
}
