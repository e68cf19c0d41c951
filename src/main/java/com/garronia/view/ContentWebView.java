package com.garronia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that the content screens inflate from their layouts.
 */
public class ContentWebView extends WebView {

    /**
     * Layout inflation calls this two-argument constructor, so it must stay public.
     */
    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
