/*
 * Holds the state the whole process shares, set up in onCreate: the string settings, an AppConfig,
 * a device token kept in shared preferences, and the Fresco image pipeline. getInstance returns
 * the object stored in onCreate, so it gives null until that has run. The Volley queue, and the
 * ImageLoader built on it, are made on first use. addToRequestQueue tags each request and sends it
 * through that one queue, so Volley's cancelAll can later drop every request with a given tag.
 */
package com.garronia.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;

import java.util.UUID;

/**
 * The app's process-wide state: the settings read from res/values/settings.xml, this install's
 * device token, the one Volley request queue and the image loader over it.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public String apiUrl;
    public String authorization;
    public String defaultToken;
    public String deviceToken;
    public AppConfig config;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so any code that reaches getInstance during the rest of startup gets this
        // object.
        instance = this;
        apiUrl = getString(R.string.api_url);
        authorization = getString(R.string.authorization);
        defaultToken = getString(R.string.default_token);
        config = new AppConfig(getResources());

        // made once for this install and kept, so the server finds the same cart again
        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
        // A null result means no token has been saved yet, so the branch below makes one and
        // stores it. Later launches read back that same value.
        deviceToken = preferences.getString("device_token", null);
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            // apply writes in the background, but the field is already set, so this run uses the
            // new token at once.
            preferences.edit().putString("device_token", deviceToken).apply();
        }

        // the Java-only pipeline: no native image code is needed to decode
        ImagePipelineConfig pipelineConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .setDownsampleEnabled(true)
                .build();
        Fresco.initialize(this, pipelineConfig, null, false);
    }

    public String getFontName() {
        return getString(R.string.font_name);
    }

    /**
     * Created on the first call and reused after that, so every request in the app shares one
     * queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // With LruCache's default sizing each entry counts as 1, so at most 20 bitmaps are
            // held. Putting a 21st drops the least recently used one. Entries are keyed by the
            // string ImageLoader passes in.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
