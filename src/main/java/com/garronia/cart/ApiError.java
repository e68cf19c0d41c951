package com.garronia.cart;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;

import org.json.JSONObject;

/**
 * A failed API call: the server's refusal, a network or HTTP failure, or a reply that could not be
 * read. The code is never null, so callers can compare it directly.
 */
public class ApiError {

    public String message;
    /**
     * The default is "", and the String constructor keeps it, so code is never null.
     */
    public String code = "";

    /**
     * From a status-0 reply, which carries the server's code and message.
     */
    public ApiError(Context context, JSONObject json) {
        message = json.optString("message");
        // optString gives "" for a missing key, which keeps code non-null.
        code = json.optString("code");
    }

    /**
     * A failure without a reply has the config's network error code; an HTTP error has its status.
     */
    public ApiError(Context context, VolleyError error) {
        // There is no networkResponse when no HTTP reply arrived at all, such as on a timeout or
        // with no connection.
        if (error.networkResponse == null) {
            code = MyApplication.getInstance().config.networkErrorCode;
            message = context.getString(R.string.network_error);
        } else {
            // A 503 reply, for example, gives code "503" and the server_error text formatted with
            // 503.
            code = String.valueOf(error.networkResponse.statusCode);
            message = context.getString(R.string.server_error, error.networkResponse.statusCode);
        }
    }

    public ApiError(String message) {
        this.message = message;
    }
}
