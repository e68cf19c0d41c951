package com.garronia.cart;

import org.json.JSONObject;

/**
 * A remote image, such as a contact's picture or a video's thumbnail.
 */
public class Image {

    public String url;

    public Image(String url) {
        this.url = url;
    }

    public static Image fromJson(JSONObject jsonObject) {
        // Null in gives null out. An object without url gives url "".
        if (jsonObject == null) {
            return null;
        }
        return new Image(jsonObject.optString("url"));
    }
}
