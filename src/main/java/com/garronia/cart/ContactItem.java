package com.garronia.cart;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One way to reach the shop: its type (calling, dial, email, website, browser, line or other)
 * says what value holds and what a tap on it does.
 */
public class ContactItem {

    public String name;
    public String value;
    public String type;
    public Image image;

    public interface ContactListCallback {
        void onResult(List<ContactItem> items, ApiError error);
    }

    /**
     * A null array gives an empty list.
     */
    public static List<ContactItem> fromJsonArray(JSONArray jsonArray) {
        List<ContactItem> items = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ContactItem item = new ContactItem();
            item.name = jsonObject.optString("name");
            item.value = jsonObject.optString("value");
            item.type = jsonObject.optString("type");
            // This is null when the entry has no image object, so image may be null.
            item.image = Image.fromJson(jsonObject.optJSONObject("image"));
            items.add(item);
        }
        return items;
    }

    /**
     * Loads the contacts of the category with the given code.
     */
    public static void load(Context context, String categoryCode, String requestTag, final ContactListCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("category_code", categoryCode);
        ApiRequest.post(context, "getContactList", params, requestTag, new ApiRequest.Listener() {
            @Override
            public void onReply(JSONObject reply, ApiError apiError) {
                if (apiError != null) {
                    callback.onResult(null, apiError);
                }
                else {
                    // A reply whose data is missing or is not an array gives an empty list, not an
                    // error.
                    callback.onResult(fromJsonArray(reply.optJSONArray("data")), null);
                }
            }
        });
    }
}
