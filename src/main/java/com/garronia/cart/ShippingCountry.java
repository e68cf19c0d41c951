/*
 * Converts a JSON array of countries into ShippingCountry objects, each holding its code and name,
 * in the array's order.
 */
package com.garronia.cart;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A country the shop ships to.
 */
public class ShippingCountry {

    public String code;
    public String name;

    /**
     * A null array gives an empty list.
     */
    public static List<ShippingCountry> fromJsonArray(JSONArray jsonArray) {
        List<ShippingCountry> countries = new ArrayList<>();
        // Testing for null in the loop condition gives zero passes, and so an empty list, for a
        // null array.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ShippingCountry country = new ShippingCountry();
            country.code = jsonObject.optString("code");
            country.name = jsonObject.optString("name");
            countries.add(country);
        }
        return countries;
    }
}
