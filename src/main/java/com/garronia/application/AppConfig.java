/*
 * Reads the API version, the two error codes and the two text colours from the app's resources
 * into public fields when the object is built. The AppInfo and Theme holders are created with the
 * object so the constructor can fill them straight away.
 */
package com.garronia.application;

import android.content.res.Resources;

import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;

/**
 * The settings the screens branch on, made once by MyApplication from res/values/settings.xml.
 */
public class AppConfig {

    public static class AppInfo {
        public int apiVersion;
    }

    public static class Theme {
        public int primaryTextColor;
        public int secondaryTextColor;
    }

    public AppInfo appInfo = new AppInfo();
    public Theme theme = new Theme();
    /**
     * ApiError copies networkErrorCode into any failure that got no HTTP reply.
     */
    public String networkErrorCode;
    public String authErrorCode;

    public AppConfig(Resources resources) {
        appInfo.apiVersion = resources.getInteger(R.integer.api_version);
        networkErrorCode = resources.getString(R.string.network_error_code);
        authErrorCode = resources.getString(R.string.auth_error_code);
        // Colours are read once here as packed colour ints, so screens reading theme get fixed
        // values.
        theme.primaryTextColor = resources.getColor(R.color.primary_text_color);
        theme.secondaryTextColor = resources.getColor(R.color.secondary_text_color);
    }
}
