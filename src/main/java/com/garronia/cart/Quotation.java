package com.garronia.cart;

import org.json.JSONObject;

/**
 * A quotation for the cart, addressed to its attention line.
 */
public class Quotation {

    public int id;
    public String name;
    public String attention;
    public double total;

    /**
     * Returns null for a null object.
     */
    public static Quotation fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Quotation quotation = new Quotation();
        quotation.id = jsonObject.optInt("id");
        quotation.name = jsonObject.optString("name");
        // The attention line comes from "quotation_attention", not "attention".
        quotation.attention = jsonObject.optString("quotation_attention");
        quotation.total = jsonObject.optDouble("total", 0);
        return quotation;
    }
}
