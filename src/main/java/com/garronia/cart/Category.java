/*
 * Represents a content category. It can be built from a JSON object, fetched by its code through
 * ApiRequest's getCategory endpoint, or rebuilt from a Parcel. load hands its callback either a
 * Category or an ApiError.
 */
package com.garronia.cart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A content category, passed between screens as a Parcelable. A screen given only its code loads
 * the rest with load.
 */
public class Category implements Parcelable {

    public int categoryId;
    public String categoryCode;
    public String name;

    public interface CategoryCallback {
        void onResult(Category category, ApiError error);
    }

    public Category() {
    }

    /**
     * Returns null for a null object.
     */
    public static Category fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Category category = new Category();
        // optInt gives 0 when id is missing or not a number.
        category.categoryId = jsonObject.optInt("id");
        category.categoryCode = jsonObject.optString("category_code");
        category.name = jsonObject.optString("name");
        return category;
    }

    /**
     * Loads the category with the given code.
     */
    public static void load(Context context, String categoryCode, String requestTag, final CategoryCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("category_code", categoryCode);
        ApiRequest.post(context, "getCategory", params, requestTag, new ApiRequest.Listener() {
            @Override
            public void onReply(JSONObject reply, ApiError apiError) {
                if (apiError != null) {
                    callback.onResult(null, apiError);
                }
                else {
                    // fromJson turns a missing data object into null, so a success can still hand
                    // the callback a null category alongside a null error.
                    callback.onResult(fromJson(reply.optJSONObject("data")), null);
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(categoryCode);
        dest.writeString(name);
    }

    /**
     * Must read the fields in the order writeToParcel writes them: id, code, name. A new field has
     * to go into both methods at the same position.
     */
    protected Category(Parcel in) {
        categoryId = in.readInt();
        categoryCode = in.readString();
        name = in.readString();
    }

    /**
     * Android uses this to rebuild Category objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
