/*
 * Opens the paging video detail screen with a first page of three videos and a stub-served address
 * for more. It checks each page's content, when the next page is fetched, how errors are shown,
 * and that a tap starts the player. The screen is expected to fetch the next page once the pager
 * reaches the second-to-last item, unless everything is marked loaded. A failed fetch is tried
 * again on a later scroll. Pages are located by the video argument of each fragment, and the main
 * looper is idled so that fetches that should not happen would have had time to.
 */
package com.garronia.module.video_feed.fragment;

import static com.garronia.testing.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.cart.Image;
import com.garronia.cart.VideoItem;
import com.garronia.single_theme.YoutubePlayerActivity;
import com.garronia.stubs.ApiServer;
import com.garronia.testing.Backend;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailPagingActivityTest {

    private ApiServer server;
    private DetailPagingActivity screen;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stub's first page of three videos. */
    private ArrayList<VideoItem> firstPage() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            VideoItem video = new VideoItem();
            video.videoId = "video" + i;
            video.title = "Video " + i;
            video.description = "Description of video " + i;
            // Thumbnails point at the stub's image path, so the image loader can fetch a real
            // picture.
            video.thumbnail = new Image(Backend.url(server.port()) + "/images/video" + i + ".png");
            videos.add(video);
        }
        return videos;
    }

    private void open(int index, boolean loadedAll, String key, String nextPageToken) {
        // The extras carry the videos, the starting position, whether all data is loaded, the stub
        // address with a key, and the token for the next page.
        Intent intent = new Intent().putParcelableArrayListExtra("videos", firstPage())
                .putExtra("current_index", index).putExtra("loaded_all_data", loadedAll)
                .putExtra("url_string", Backend.url(server.port()) + "/videos?key=" + key + "&maxResults=3")
                .putExtra("next_page_token", nextPageToken);
        screen = Robolectric.buildActivity(DetailPagingActivity.class, intent).setup().get();
        pager = screen.findViewById(R.id.pager);
    }

    private View page(String videoId) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Matches on the video argument because the pager's fragment order need not match the
            // page order.
            if (videoId.equals(((VideoItem) fragment.getArguments().getParcelable("video")).videoId)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page for " + videoId);
    }

    private void settle() {
        // Runs main-thread work queued for the next half second, so any fetch that should not
        // happen gets its chance to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pagesShowTheirVideoAndTheNextPageLoadsOnceAtTheSecondToLast() throws Exception {
        open(0, false, "k", "3");
        View page = page("video1");
        TextView title = page.findViewById(R.id.lblName);
        assertEquals("Video 1", title.getText().toString());
        assertEquals(MyApplication.getInstance().config.theme.primaryTextColor, title.getCurrentTextColor());
        assertEquals("Description of video 1", ((TextView) page.findViewById(R.id.lblDescription)).getText().toString());
        // The video area's height is the screen width divided by 1.777778. For a 1080-pixel-wide
        // screen, that is 607 after truncation.
        assertEquals((int) (screen.getResources().getDisplayMetrics().widthPixels / 1.777778f),
                page.findViewById(R.id.viewContainer).getLayoutParams().height);
        NetworkImageView thumbnail = page.findViewById(R.id.imgVideo);
        await(() -> thumbnail.getDrawable() != null);

        // Index 1 is second to last of three, so the next page of three is fetched, giving 6.
        pager.setCurrentItem(1, false);
        await(() -> pager.getAdapter().getCount() == 6);
        // After idling, the count is still 6, so reaching that index fetched only once.
        settle();
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        assertEquals("Video 4", ((TextView) page("video4").findViewById(R.id.lblName)).getText().toString());

        // Index 4 is second to last of six and brings one more video, giving 7. Moving on to 5
        // fetches nothing more.
        pager.setCurrentItem(4, false);
        await(() -> pager.getAdapter().getCount() == 7);
        pager.setCurrentItem(5, false);
        settle();
        assertEquals(7, pager.getAdapter().getCount());
    }

    @Test
    public void opensAtTheCurrentIndexAndLoadsNothingWhenAllIsLoaded() {
        // With everything marked loaded, opening at index 1 must keep the three videos.
        open(1, true, "k", "");
        assertEquals(1, pager.getCurrentItem());
        settle();
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void errorShowsItsMessageAndAnAuthErrorTheAuthMessage() throws Exception {
        // The stub answers this token with a 400, which is shown as a toast and no dialog.
        open(1, false, "k", "99");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.server_error, 400), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // An empty key makes the stub answer 401, which is shown in a dialog instead. The pager
        // keeps its three videos.
        open(1, false, "", "3");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.server_error, 401),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void aPageThatFailedToLoadIsFetchedAgainOnTheNextScroll() throws Exception {
        int port = server.port();
        // Stopping the stub makes the first fetch fail. A new stub on the same port then lets the
        // retry reach the same address.
        server.stop();
        open(1, false, "k", "3");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(3, pager.getAdapter().getCount());

        server = new ApiServer(port);
        // Scrolling away and back to the second-to-last item triggers the fetch again, this time
        // successfully.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        await(() -> pager.getAdapter().getCount() == 6);
    }

    @Test
    public void tappingTheVideoPlaysIt() {
        open(0, true, "k", "");
        // A tap on the video area must start the player with the video's id in the videoID extra.
        page("video1").findViewById(R.id.viewContainer).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video1", play.getStringExtra("videoID"));

        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, play).setup().get();
        // The player's only content view is the web view it set, so it is the first child of the
        // content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/embed/video1"));
    }
}
