/*
 * Models one video from a paged listing. fromJsonArray reads the items, loadVideos GETs one page
 * and reports it together with the token for the next page, and the Parcelable part carries a
 * video between screens. Unlike ApiRequest, loadVideos sends no headers, shows no overlay and
 * reads no status field. It only tells a parse failure apart from a Volley error.
 */
package com.garronia.cart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video of a feed, read from a list in the YouTube Data API's shape and passed between screens
 * as a Parcelable.
 */
public class VideoItem implements Parcelable {

    public String videoId;
    public String title;
    public String description;
    public Image thumbnail;

    /**
     * hasMore is false on the last page, whose nextPageToken is empty. On failure only error is
     * set.
     */
    public interface LoadCallback {
        void onLoaded(List<VideoItem> videos, boolean hasMore, String nextPageToken, ApiError error);
    }

    public VideoItem() {
    }

    /**
     * Reads each item's id.videoId and its snippet's title, description and high thumbnail. A null
     * array gives an empty list.
     */
    public static List<VideoItem> fromJsonArray(JSONArray jsonArray) {
        List<VideoItem> videos = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            JSONObject snippet = jsonObject.optJSONObject("snippet");
            VideoItem video = new VideoItem();
            // The video id sits under the item's id object, while the text fields come from
            // snippet.
            video.videoId = jsonObject.optJSONObject("id").optString("videoId");
            video.title = snippet.optString("title");
            video.description = snippet.optString("description");
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            // Without a thumbnails object, or without its high entry (fromJson returns null),
            // thumbnail stays null.
            if (thumbnails != null) {
                video.thumbnail = Image.fromJson(thumbnails.optJSONObject("high"));
            }
            videos.add(video);
        }
        return videos;
    }

    /**
     * GETs one page of videos from the given URL.
     */
    public static void loadVideos(final Context context, String url, String requestTag, final LoadCallback callback) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // optString turns a missing nextPageToken into an empty string, so a
                            // reply without one counts as the last page.
                            String nextPageToken = json.optString("nextPageToken");
                            // A reply with no items array gives an empty list, not an error.
                            callback.onLoaded(fromJsonArray(json.optJSONArray("items")), !nextPageToken.isEmpty(), nextPageToken, null);
                        } catch (JSONException e) {
                            callback.onLoaded(null, false, null, new ApiError(context.getString(R.string.json_parse_error)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onLoaded(null, false, null, new ApiError(context, error));
                    }
                }
        );
        // The response cache is off, so asking for the same URL again refetches the page.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(description);
        // The thumbnail is written as one nullable string, its URL. The Parcel constructor builds
        // an Image again only when it reads back a non-null value.
        dest.writeString(thumbnail == null ? null : thumbnail.url);
    }

    /**
     * Reads in exactly the order writeToParcel writes; the fourth string is the thumbnail URL or
     * null.
     */
    protected VideoItem(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        description = in.readString();
        String thumbnailUrl = in.readString();
        thumbnail = thumbnailUrl == null ? null : new Image(thumbnailUrl);
    }

    /**
     * Android uses this to rebuild VideoItem objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel source) {
            return new VideoItem(source);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
