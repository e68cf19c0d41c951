/*
 * Shows a swipeable pager of video detail pages built from a list passed in the launching intent,
 * and fetches more of that list as the user nears the end. The adapter reads the activity's videos
 * list directly, so refresh appends results to that same list and notifies the adapter, which
 * raises the page count. The loading flag keeps scroll callbacks from starting a second request
 * while one is running, and loadedAllData stops fetching once the server reports no more results.
 */
package com.garronia.module.video_feed.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.cart.ApiError;
import com.garronia.cart.VideoItem;
import com.garronia.animation.PageTransformer;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
    /**
     * Static, so an intent without extras keeps the index from the previous instance; initViews
     * uses it as the first page shown.
     */
    private static int currentIndex;
    protected String tag = DetailPagingActivity.class.getSimpleName();
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private boolean loadedAllData = false;
    private boolean loading = false;
    private String baseUrl;
    /**
     * Token for the next result page; when it is null or empty, refresh requests baseUrl
     * unchanged.
     */
    private String nextPageToken = "";
    private List<VideoItem> videos = new ArrayList<>();

    @Override
    protected void initViews(){
        super.initViews();
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // load the next page when the second to last video is reached
                if(position == (videos.size() - 2) && !loadedAllData && !loading){
                    // With 10 videos, position 8 triggers this. Scroll callbacks arrive many times
                    // per swipe, so the loading check is what limits this to one request at a
                    // time.
                    refresh(null);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);
        Bundle extras = getIntent().getExtras();
        tag = DetailPagingActivity.class.getSimpleName();
        // Extras are read before initViews because the adapter takes its page count from videos
        // and the pager starts at currentIndex.
        if(extras != null){
            videos = extras.getParcelableArrayList("videos");
            currentIndex = extras.getInt("current_index");
            // Defaults to true, so paging stays off unless the caller says more results exist.
            loadedAllData = extras.getBoolean("loaded_all_data", true);
            baseUrl = extras.getString("url_string", "");
            nextPageToken = extras.getString("next_page_token", "");
        }
        initViews();
        setupHeader("Video Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh(View view){
        // Set before the request starts so scroll callbacks during the fetch skip it; both result
        // branches clear it again.
        loading = true;
        String fullUrl = "";
        // With baseUrl "u?q=a" and token "T", the request goes to "u?q=a&pageToken=T".
        if(nextPageToken != null && !nextPageToken.equals("")){
            fullUrl = baseUrl + "&pageToken=" + nextPageToken;
        }else{
            fullUrl = baseUrl;
        }
        VideoItem.loadVideos(DetailPagingActivity.this, fullUrl, tag, new VideoItem.LoadCallback() {
            @Override
            public void onLoaded(List<VideoItem> videos, boolean hasMore, String page, ApiError error) {
                if(error == null){
                    onRequestSuccess();
                    // The callback parameter shadows the field, hence the qualified name; new
                    // items go after the existing pages.
                    DetailPagingActivity.this.videos.addAll(videos);
                    pagerAdapter.notifyDataSetChanged();
                    loadedAllData = !hasMore;
                    // Stored after appending, so the next scroll onto the new second-to-last page
                    // asks for the following token.
                    nextPageToken = page;
                    loading = false;
                }else{
                    // On failure loadedAllData and nextPageToken keep their values, so a later
                    // scroll asks for the same page again; errors whose code matches
                    // config.authErrorCode get the auth message handling.
                    loading = false;
                    if(error.code.equals(config.authErrorCode)){
                        showAuthError(error.message);
                    }else{
                        showError(error.message);
                    }
                }
            }
        });
    }

    /**
     * Builds a new VideoDetailFragment for each position, passing its video under the "video" key
     * that the fragment reads when creating its view; FragmentStatePagerAdapter can drop and
     * rebuild off-screen fragments through getItem.
     */
    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("video", videos.get(position));
            VideoDetailFragment videoDetailFragment = new VideoDetailFragment();
            videoDetailFragment.setArguments(bundle);
            return videoDetailFragment;
        }

        @Override
        public int getCount() {
            // Read from the shared list on each call, so pages appended by refresh appear once
            // notifyDataSetChanged runs.
            return videos.size();
        }
    }
}
