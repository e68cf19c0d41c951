/*
 * Turns an order JSON object into an Order, reading id, total, status and shipping_address; a
 * missing id or total reads as 0.
 */
package com.garronia.cart;

import org.json.JSONObject;

/**
 * An order placed from the cart.
 */
public class Order {

    public int id;
    public double total;
    public String status;
    public String shippingAddress;

    /**
     * Returns null for a null object.
     */
    public static Order fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Order order = new Order();
        order.id = jsonObject.optInt("id");
        order.total = jsonObject.optDouble("total", 0);
        order.status = jsonObject.optString("status");
        order.shippingAddress = jsonObject.optString("shipping_address");
        return order;
    }
}
