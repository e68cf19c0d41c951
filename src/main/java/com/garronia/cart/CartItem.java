/*
 * Builds CartItem objects from a JSON array of cart lines, one for each element, in array order.
 */
package com.garronia.cart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One product line of the cart.
 */
public class CartItem {

    public int id;
    public String product;
    public String name;
    public double price;
    public int quantity;

    /**
     * A null array gives an empty list.
     */
    public static List<CartItem> fromJsonArray(JSONArray jsonArray) {
        List<CartItem> items = new ArrayList<>();
        // Testing for null in the loop condition makes a null array run zero times.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            CartItem item = new CartItem();
            item.id = jsonObject.optInt("id");
            item.product = jsonObject.optString("product");
            item.name = jsonObject.optString("name");
            // A missing or non-numeric price reads as 0, and optInt does the same for id and
            // quantity.
            item.price = jsonObject.optDouble("price", 0);
            item.quantity = jsonObject.optInt("quantity");
            items.add(item);
        }
        return items;
    }
}
