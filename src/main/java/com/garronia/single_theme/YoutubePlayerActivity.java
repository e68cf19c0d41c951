package com.garronia.single_theme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plays the video whose id comes in the videoID extra, in a web view on its embed page.
 */
public class YoutubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The embed page's player relies on scripts, so JavaScript is turned on before anything
        // loads.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // A missing videoID extra is joined in as the text "null"; autoplay=1 asks the embed page
        // to start playing at once.
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("videoID") + "?autoplay=1");
    }
}
