/*
 * Wraps one Volley POST for the cart calls. post shows the loading overlay, builds the URL from
 * the app's apiUrl and the endpoint, and supplies the headers and form fields when Volley asks for
 * them. The reply goes to a Listener with exactly one of reply or apiError non-null, and each path
 * hides the overlay before calling it. Category and ContactItem call post and turn the reply's
 * data into their own types.
 */
package com.garronia.cart;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.session.UserSession;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to <apiUrl>/<endpoint> the way Cart's calls do: the Authorization and Token
 * headers, the device token, the loading overlay cleared on every outcome, and a status-1 reply
 * handed on whole, or an ApiError.
 */
class ApiRequest {

    /**
     * On success reply is the whole JSON object and apiError is null; on any failure reply is
     * null.
     */
    interface Listener {
        void onReply(JSONObject reply, ApiError apiError);
    }

    /**
     * Only the two base screen types have an overlay; any other kind of context skips it.
     */
    private static void showLoading(Context context, boolean show) {
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(show);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(show);
        }
    }

    static void post(final Context context, String endpoint, final Map<String, String> params, String requestTag, final Listener listener) {
        showLoading(context, true);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                MyApplication.getInstance().apiUrl + "/" + endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLoading(context, false);
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt returns 0 when status is missing or not a number, so such a
                            // reply counts as a refusal. Any value other than 0 is passed on as
                            // success.
                            if (json.optInt("status") == 0) {
                                listener.onReply(null, new ApiError(context, json));
                            }
                            else {
                                listener.onReply(json, null);
                            }
                        } catch (JSONException e) {
                            // Text that does not parse as a JSON object ends here, with an
                            // ApiError that carries only a message.
                            listener.onReply(null, new ApiError(context.getString(R.string.json_parse_error)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoading(context, false);
                        listener.onReply(null, new ApiError(context, error));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when it sends the request, so the token is that of whoever is
                // signed in at that moment.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                String token = MyApplication.getInstance().defaultToken;
                // A guest has no current user, so the app-wide default token is sent instead.
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Copies the caller's map, so adding device_token leaves it untouched. A
                // device_token key the caller put in is replaced.
                Map<String, String> form = new HashMap<>(params);
                form.put("device_token", MyApplication.getInstance().deviceToken);
                return form;
            }
        };

        // Turns off Volley's response cache for this request, so each call goes to the server.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }
}
