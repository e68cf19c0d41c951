package com.garronia.cart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A shipping method that the cart's country offers, with its price.
 */
public class ShippingChoice {

    public int id;
    public String name;
    public double price;

    /**
     * A null array gives an empty list.
     */
    public static List<ShippingChoice> fromJsonArray(JSONArray jsonArray) {
        List<ShippingChoice> choices = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ShippingChoice choice = new ShippingChoice();
            choice.id = jsonObject.optInt("id");
            choice.name = jsonObject.optString("name");
            // A missing price reads as 0.0, so the choice looks free.
            choice.price = jsonObject.optDouble("price", 0);
            choices.add(choice);
        }
        return choices;
    }
}
