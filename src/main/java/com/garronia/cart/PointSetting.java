package com.garronia.cart;

import org.json.JSONObject;

/**
 * How points are redeemed: whether they can be, and the money one point is worth.
 */
public class PointSetting {

    public boolean enabled;
    public double pointValue;

    /**
     * Returns null for a null object.
     */
    public static PointSetting fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        PointSetting setting = new PointSetting();
        // A missing enabled reads as false, so redemption stays off unless the server turns it on.
        setting.enabled = jsonObject.optBoolean("enabled");
        // For example, point_value 0.5 makes 100 points worth 50.
        setting.pointValue = jsonObject.optDouble("point_value", 0);
        return setting;
    }
}
