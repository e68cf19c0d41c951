package com.garronia.single_theme;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.garronia.application.AppConfig;
import com.garronia.application.MyApplication;

/**
 * Base of the screens that hold fragments, sharing the header, overlay and error message with
 * AbstractActivity. An auth error stays up as a dialog until a later request succeeds.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

    protected AppConfig config;
    /**
     * Only the most recently shown dialog is held. onRequestSuccess dismisses it and clears it.
     */
    private AlertDialog authErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = MyApplication.getInstance().config;
    }

    protected void initViews() {
    }

    protected void setupHeader(String title) {
        ScreenSupport.setupHeader(this, title);
    }

    public void showLoading(boolean show) {
        ScreenSupport.showLoading(this, show);
    }

    /**
     * It is public and takes a View so a layout's android:onClick can name it.
     */
    public void refresh(View view) {
    }

    /**
     * Subclasses call this after a request succeeds, to take down any auth error still showing.
     */
    protected void onRequestSuccess() {
        if (authErrorDialog != null) {
            authErrorDialog.dismiss();
            authErrorDialog = null;
        }
    }

    public void showError(String message) {
        ScreenSupport.showError(this, message);
    }

    public void showAuthError(String message) {
        // Each call shows a new dialog and keeps only that one for onRequestSuccess.
        authErrorDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
