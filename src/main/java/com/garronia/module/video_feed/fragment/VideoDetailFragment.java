/*
 * Shows one video's title, description and thumbnail in the app font and theme colours, and opens
 * a YouTube player screen when the picture area is tapped. The video arrives in the fragment
 * arguments and is also written to saved state; onCreate restores it, then onCreateView reads it
 * from the arguments again before building and filling the views. Screen views and taps are
 * reported through the base fragment's tracking calls.
 */
package com.garronia.module.video_feed.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.cart.VideoItem;
import com.garronia.base.BaseFragment;
import com.garronia.single_theme.YoutubePlayerActivity;
import com.garronia.util.ScreenUtils;

public class VideoDetailFragment extends BaseFragment {
    protected String tag = VideoDetailFragment.class.getSimpleName();

    private TextView titleView;
    private TextView descriptionView;
    private ScrollView scrollView;
    private NetworkImageView imageView;
    private View container;
    private VideoItem video;

    /**
     * Reads video at tap time, logs the tap with its title, then starts the player with the video
     * id under "videoID".
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trackEvent("ui_action", "view_video", video.title);
            Intent intent = new Intent(getActivity(), YoutubePlayerActivity.class);
            intent.putExtra("videoID", video.videoId);
            startActivity(intent);
        }
    };

    private void bindVideo(){
        // Without a video the views keep their layout state and no image is requested.
        if(video == null){
            return;
        }
        scrollView.setVisibility(View.VISIBLE);
        titleView.setText(video.title);
        descriptionView.setText(video.description);
        // The image is fetched through the application's shared Volley ImageLoader; with no
        // thumbnail the image view is left as it is.
        if(video.thumbnail != null){
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            imageView.setImageUrl(video.thumbnail.url, imageLoader);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The same container is the tap target and is sized to the video ratio further down.
        container = rootView.findViewById(R.id.viewContainer);
        container.setOnClickListener(clickListener);
        rootView.findViewById(R.id.viewContainer).setBackgroundColor(Color.BLACK);
        titleView = rootView.findViewById(R.id.lblName);
        descriptionView = rootView.findViewById(R.id.lblDescription);
        scrollView = rootView.findViewById(R.id.scrollView);
        // Font files are looked up in assets by the application's font name plus "-Bold.ttf" or
        // "-Regular.ttf".
        Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), MyApplication.getInstance().getFontName() + "-Bold.ttf");
        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), MyApplication.getInstance().getFontName() + "-Regular.ttf");
        titleView.setTypeface(boldFont);
        descriptionView.setTypeface(regularFont);
        imageView = rootView.findViewById(R.id.imgVideo);
        titleView.setTextColor(theme.primaryTextColor);
        descriptionView.setTextColor(theme.secondaryTextColor);

        // keep the video container at a 16:9 ratio of the screen width
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // 1.777778 is 16 divided by 9: a 1080 px wide screen gives 1080 / 1.777778 = 607.49,
        // truncated to 607 px.
        params.height = (int) (screenWidth / 1.777778f);
        container.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the video written by onSaveInstanceState; onCreate runs before onCreateView,
        // which then sets video again from the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            video = savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_detail, container, false);
        Bundle bundle = getArguments();
        // The arguments must hold a "video" entry; the pager adapter's getItem supplies it.
        video = bundle.getParcelable("video");
        // Views are looked up first because bindVideo writes into them.
        initViews();
        bindVideo();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // video must be non-null here, since its title is read.
        trackScreen("Youtube Video Detail - " + video.title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate checks when restoring.
        outState.putParcelable("Detail01Fragment:DATA", video);
    }
}
