package com.garronia.module.website;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.ContentWebView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteActivity extends AbstractActivity {
    private ContentWebView webView;
    private ProgressBar progressBar;
    /**
     * Set from the "is_post" extra; onCreate uses it to choose between loadUrl and postUrl.
     */
    private boolean isPost = false;
    private String websiteUrl, postParams, currentUrl;
    private boolean started = false;

    /**
     * Label and icon for one action in the showMenu dialog.
     */
    private class MenuItem{
        int iconRes;
        String title;

        public MenuItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    /**
     * Uses currentUrl, which showMenu refreshes just before showing the dialog that calls this.
     */
    private void openInBrowser(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)));
    }

    private void shareSite(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
        sendIntent.setType("text/plain");
        // Wrapped in a chooser so the user picks the receiving app.
        startActivity(Intent.createChooser(sendIntent, "Share..."));
    }

    private void prepareWebView(){
        // keeps the links that the page opens in this web view, so back can return through them
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initViews(){
        super.initViews();
        networkFailedLayout = findViewById(R.id.networkFailedLayout);
        progressBar = findViewById(R.id.progressWebview);
        webView = findViewById(R.id.webView);
        prepareWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, https pages are not allowed to load http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // Scripts in file URLs may not read other files or other origins; these setters exist
            // from API 16.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // PDF downloads are handed to an external viewer
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only PDFs are handled and other downloads are ignored. After the viewer starts,
                // the web view steps back off the page that began the download, or the screen
                // closes when there is no history.
                if("application/pdf".equals(mimetype)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        finish();
                    }
                }
            }
        });
        progressBar.setProgress(0);
        setupHeader(layoutName);
    }

    public void closeAction(View view) {
        finish();
    }

    /**
     * Removes the window's views before finishing; back, the close button and the PDF handler all
     * end up here.
     */
    @Override
    public void finish() {
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Web history comes first, so back returns through pages opened inside the view and closes
        // the screen only from the first page.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        this.tag = WebsiteActivity.class.getSimpleName();
        // getExtras must not be null; layout_name and website_url are read before the skipSetup
        // return.
        layoutName = getIntent().getExtras().getString("layout_name");
        websiteUrl = getIntent().getExtras().getString("website_url");
        Log.i("TAG_DEBUG_WEB", "WEBSITE ACTIVITY 1: " + websiteUrl);
        // When skipSetup is set, no views are built and nothing is loaded, so webView stays null.
        if(skipSetup){
            return;
        }
        initViews();
        setupHeader(layoutName);
        if(websiteUrl == null || websiteUrl.equals("")){
            try {
                // Fallback when no URL extra is given: layout_param is parsed as JSON and its
                // "url" used; a parse failure is only logged and websiteUrl keeps its value.
                JSONObject param = new JSONObject(getIntent().getExtras().getString("layout_param"));
                websiteUrl = param.getString("url");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if(websiteUrl != null) {
            if (!websiteUrl.contains("http://") && !websiteUrl.contains("https://")) {
                websiteUrl = "http://" + websiteUrl;
            }
            // is_post and param are read only when a URL is present.
            isPost = getIntent().getExtras().getBoolean("is_post", false);
            postParams = getIntent().getExtras().getString("param");
        }
        // History and cache are cleared before the first load, so back has no steps from an
        // earlier page.
        webView.clearHistory();
        webView.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webView.onResume();
        if(!isPost) {
            Log.i("TAG_DEBUG_WEB", "IS NOT POST URL, CURRENT IS: " + currentUrl);
            if (postParams != null && !postParams.equals("")) {
                webView.loadUrl(websiteUrl + "?" + postParams);
            } else {
                webView.loadUrl(websiteUrl);
            }
        }else{
            try {
                if(postParams != null && !postParams.equals("")) {
                    // The parameter string becomes the POST body as UTF-8 bytes, and an empty body
                    // is sent when there are none; an encoding exception is only logged.
                    webView.postUrl(websiteUrl, postParams.getBytes("UTF-8"));
                }else{
                    webView.postUrl(websiteUrl, new byte[0]);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The screen is tracked only when it has a non-empty layout name.
        if(layoutName != null && !layoutName.equals("")) {
            trackScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("TAG_DEBUG_WEB", "ON DESTROY");
        // webView is assigned only in initViews, so it is null when onCreate returned early on
        // skipSetup.
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }

            // The view is paused, emptied and pointed at a blank page before destroy releases it.
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored address becomes currentUrl, used by open-in-browser and share until
        // showMenu replaces it.
        currentUrl = savedInstanceState.getString("current_url");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("TAG_DEBUG_WEB", "ON SAVE INSTANCE STATE WITH URL: " + webView.getUrl());
        // Saves the address shown right now under the key onRestoreInstanceState reads back.
        outState.putString("current_url", webView.getUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showMenu(View view) {
        currentUrl = webView.getUrl();
        final MenuItem items[];
        // Forward is offered only when the web view has forward history, which gives three items
        // instead of two.
        if(webView.canGoForward()){
            items = new MenuItem[]{new MenuItem("Forward", R.drawable.forward_webpage), new MenuItem("Open in browser", R.drawable.open_in_browser), new MenuItem("Share this page", R.drawable.share_webpage)};
        }else{
            items = new MenuItem[]{new MenuItem("Open in browser", R.drawable.open_in_browser), new MenuItem("Share this page", R.drawable.share_webpage)};
        }
        Typeface boldFont = Typeface.createFromAsset(getAssets(), MyApplication.getInstance().getFontName() + "-Bold.ttf");
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(items[position].title);
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
                // API 23 added the setTextAppearance that takes no context; older versions need
                // the context overload.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    textView.setTextAppearance(android.R.style.TextAppearance_Medium);
                }else{
                    textView.setTextAppearance(WebsiteActivity.this, android.R.style.TextAppearance_Medium);
                }
                // 8 dp turned into pixels with rounding: at density 2.0, 8 * 2 + 0.5 = 16.5 gives
                // 16 px.
                textView.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density + 0.5f));
                return view;
            }
        };

        new AlertDialog.Builder(this).setTitle("Choose Action").setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Positions shift with the menu size: in the three-item menu position 1 opens the
                // browser, in the two-item menu position 0 does.
                if(items.length == 3){
                    if(item == 0){
                        webView.goForward();
                    }else if(item == 1){
                        openInBrowser();
                    }else if(item == 2){
                        shareSite();
                    }
                }else{
                    if(item == 0){
                        openInBrowser();
                    }else{
                        shareSite();
                    }
                }
            }
        }).show();
    }
}
