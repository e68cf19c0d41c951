/*
 * Drives WebsiteActivity through intent extras under Robolectric, then checks what it loaded,
 * showed and started by reading the WebView's, dialog's and activity's shadows. open must run
 * first in every test, since it builds the activity and keeps the WebView that loadedUrl, choose
 * and the assertions read. PostRecordingWebView takes the WebView's place only in the test whose
 * @Config names it, and hands the posted URL and body back through static fields.
 */
package com.garronia.module.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {

    /** ShadowWebView records no POST; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read them without a handle on the shadow instance that
         * Robolectric creates; each post overwrites both.
         */
        static String postedUrl;
        static byte[] postedData;

        /**
         * While this shadow is active it replaces WebView.postUrl, so a POST is only recorded and
         * nothing is loaded.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private WebsiteActivity screen;
    private WebView webView;

    private void open(Intent intent) {
        // Every test gets layout_name "Example", which the header-title check expects; setup()
        // runs the activity through create, start and resume before the views are looked up.
        screen = Robolectric.buildActivity(WebsiteActivity.class, intent.putExtra("layout_name", "Example")).setup().get();
        webView = screen.findViewById(R.id.webView);
    }

    private String loadedUrl(Intent intent) {
        open(intent);
        // Gives the URL of the most recent loadUrl, which here is the one the activity made while
        // being set up.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Opens the header's menu and taps the item with the given title. */
    private Intent choose(String title) {
        screen.findViewById(R.id.btnMenu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are found by their text1 label, not by position, because the number of items
        // changes with the page's history (two without forward history, more once Forward is
        // offered).
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            View item = menu.getListView().getAdapter().getView(i, null, menu.getListView());
            if (((TextView) item.findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                // Takes the intent off the started-activity queue, so a second choose sees only
                // what its own tap started; an item that starts nothing gives null.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // A renamed or hidden item fails the test here instead of clicking the wrong row.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void showsTheWebPageWithItsParamUnderTheHeader() {
        open(new Intent().putExtra("website_url", "example.com/page").putExtra("param", "a=1"));
        assertEquals("http://example.com/page?a=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Example", ((TextView) screen.findViewById(R.id.lblHeaderTitle)).getText().toString());
        View progress = screen.findViewById(R.id.progressWebview);
        // The bar stays visible at 60 and is gone at 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void urlComesFromTheExtrasWithASchemeAdded() {
        assertEquals("https://example.com", loadedUrl(new Intent().putExtra("website_url", "https://example.com")));
        // With an empty website_url, the url field of the layout_param JSON is used and gets the
        // same scheme.
        assertEquals("http://example.org/about",
                loadedUrl(new Intent().putExtra("website_url", "").putExtra("layout_param", "{\"url\": \"example.org/about\"}")));
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void postSendsTheParamBytes() {
        // With is_post set, the param goes out as the POST body, so unlike the GET case the URL
        // carries no "?a=1&b=2".
        open(new Intent().putExtra("website_url", "example.com/form").putExtra("is_post", true).putExtra("param", "a=1&b=2"));
        assertEquals("http://example.com/form", PostRecordingWebView.postedUrl);
        assertArrayEquals("a=1&b=2".getBytes(StandardCharsets.UTF_8), PostRecordingWebView.postedData);
    }

    @Test
    public void menuActsOnThePageShown() {
        open(new Intent().putExtra("website_url", "example.com"));
        Intent browser = choose("Open in browser");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com", browser.getData().toString());

        Intent chooser = choose("Share this page");
        // The share goes through a chooser, and the ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.com", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void forwardIsOfferedOnlyWhenThePageCanGoForward() {
        open(new Intent().putExtra("website_url", "example.com"));
        screen.findViewById(R.id.btnMenu).performClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        shadowOf(webView).pushEntryToHistory("http://example.com/a");
        shadowOf(webView).pushEntryToHistory("http://example.com/b");
        // After going back from /b the current entry is /a with /b ahead, which is what makes
        // Forward appear.
        webView.goBack();
        choose("Forward");
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // Open in browser uses the page shown after going forward, /b, not the URL the activity
        // was opened with.
        assertEquals("http://example.com/b", choose("Open in browser").getData().toString());
    }

    @Test
    public void backGoesThroughTheHistoryThenCloses() {
        open(new Intent().putExtra("website_url", "example.com"));
        shadowOf(webView).pushEntryToHistory("http://example.com/a");
        shadowOf(webView).pushEntryToHistory("http://example.com/b");
        // The first back moves from /b to /a and keeps the activity; the test expects the second
        // to find nothing before /a and finish.
        screen.onBackPressed();
        assertEquals("http://example.com/a", webView.getUrl());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeButtonCloses() {
        open(new Intent().putExtra("website_url", "example.com"));
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pdfDownloadGoesToAnExternalViewer() {
        open(new Intent().putExtra("website_url", "example.com"));
        // The test gives an empty content disposition and a PDF mime type; it expects that to hand
        // the URL to an outside viewer and close this screen.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://example.com/a.pdf", viewer.getData().toString());
        assertTrue(screen.isFinishing());
    }
}
