/*
 * Sends the cart and checkout calls for this device to the backend as Volley POST requests with
 * form-encoded bodies, and holds the cart fields the server returns. Each static request method
 * may show a loading indicator on the calling activity (getCart only when asked). Each builds a
 * StringRequest whose headers carry the app authorization plus the logged-in user's token or the
 * default token, and whose body always includes the application's device token. Responses are
 * parsed as JSON: status 0 becomes an ApiError, and otherwise the data object is turned into a
 * Cart, items, shipping choices and countries, a point setting and a message for one of three
 * callback interfaces. Cart-returning calls also overwrite the logged-in user's point balance in
 * UserSession, and the Parcelable code must keep its write and read orders in step.
 */
package com.garronia.cart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.session.UserSession;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with public mutable fields, filled either by fromJson from a server response
 * or by the Parcel constructor. No field is validated. Integer fields left out of the JSON become
 * 0, string fields become whatever optString returns for a missing key, and shippingCountry alone
 * stays null when its key is absent.
 */
public class Cart implements Parcelable {

    /**
     * Server id of the cart. It is 0 when the JSON lacks "id", because optInt falls back to 0, so
     * 0 cannot be told apart from a real id of 0 here.
     */
    public int id;
    /**
     * Taken from the JSON "uuid" key and carried unchanged through the Parcel round trip.
     */
    public String uuid;
    /**
     * Filled from the JSON key "user", not "user_id", so a rename on the server side must be
     * mirrored in fromJson.
     */
    public int userId;
    /**
     * Device token the server stored with the cart. The request methods do not read this field;
     * they send MyApplication's deviceToken instead.
     */
    public String deviceToken;
    /**
     * Kept as the raw string from the server. No date parsing or time zone handling happens in
     * this class.
     */
    public String updated;
    /**
     * Numeric id of the chosen shipping method. selectShippingMethod sends such an id as a string
     * and receives the updated cart back.
     */
    public int shippingMethod;
    public int shop;
    /**
     * Nullable: fromJson assigns it only when the response contains "shipping_country", so readers
     * must handle null.
     */
    public String shippingCountry;
    /**
     * Id of the saved user address as an int. It is 0 when the key is missing.
     */
    public int userAddress;
    /**
     * Total item quantity as reported by the server. It is not recomputed from the items list
     * anywhere in this class.
     */
    public int totalQuantity;
    /**
     * Points value attached to the cart, as sent by the server under "point".
     */
    public int point;
    /**
     * Points applied to this cart, as sent by the server under "point_redeem". It is updated
     * through a fresh cart load after redeemPoint.
     */
    public int pointRedeem;

    /**
     * No-argument constructor used by fromJson, which then assigns the fields one by one. The
     * Parcel constructor below is the other way to build a Cart.
     */
    public Cart() {
    }

    /**
     * Maps the server's cart object onto a new Cart. It returns null for null input, which is what
     * callers pass when the response has no "cart" object, because optJSONObject yields null for a
     * missing or non-object value.
     */
    public static Cart fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Cart cart = new Cart();
        // optInt coerces numeric strings and falls back to 0, for example "id": "12" gives 12 and
        // a missing id gives 0.
        cart.id = jsonObject.optInt("id");
        // optString never returns null for a missing key; it returns the library's fallback, so
        // uuid is non-null after fromJson.
        cart.uuid = jsonObject.optString("uuid");
        cart.userId = jsonObject.optInt("user");
        cart.deviceToken = jsonObject.optString("device_token");
        cart.updated = jsonObject.optString("updated");
        cart.shippingMethod = jsonObject.optInt("shipping_method");
        // The explicit 0 fallback is the same value optInt uses without one, so point and
        // pointRedeem behave like the other int fields.
        cart.point = jsonObject.optInt("point", 0);
        cart.pointRedeem = jsonObject.optInt("point_redeem", 0);
        // The has check keeps shippingCountry null when the key is absent, instead of the non-null
        // fallback optString would give, so callers can detect that no country is set.
        if (jsonObject.has("shipping_country")) {
            cart.shippingCountry = jsonObject.optString("shipping_country");
        }
        cart.userAddress = jsonObject.optInt("user_address");
        cart.totalQuantity = jsonObject.optInt("total_quantity");
        // shop is read last here, but the Parcel methods place it after totalQuantity; JSON key
        // order does not matter.
        cart.shop = jsonObject.optInt("shop");
        // The returned Cart is a new object on every call, so callers holding an older Cart do not
        // see later changes.
        return cart;
    }


    /**
     * Receives the outcome of getCart, addToCart, changeShippingCountry, selectShippingMethod,
     * redeemPoint and checkout. On success the first six arguments carry data and apiError is
     * null, and on failure every data argument is null and apiError is set. When the server
     * reports success without a data object, all seven arguments are null.
     */
    public interface CartCallback {
        void onCartLoaded(Cart cart, List<CartItem> cartItemList, List<ShippingChoice> shippingChoiceList, List<ShippingCountry> shippingCountryList, String message, PointSetting pointSetting, ApiError apiError);
    }

    /**
     * Used only by confirmOrder. apiError is null on the success branch and set on each failure
     * branch (server status 0, unparseable body, Volley error).
     */
    public interface OrderCallback {
        void onOrderConfirmed(Order order, ApiError apiError);
    }

    /**
     * Used only by requestQuotation, with the same split as OrderCallback: the quotation on
     * success, an ApiError with a null quotation on each failure.
     */
    public interface QuotationCallback {
        void onQuotation(Quotation quotation, ApiError apiError);
    }


    /**
     * Loads the cart for this device. Unlike the other requests, it shows and hides the loading
     * indicator only when showProgress is true, so it can refresh quietly. The method returns as
     * soon as the request is queued, and the callback runs later from one of the two Volley
     * listeners.
     */
    public static void getCart(final Context context, final boolean showProgress, final String requestTag, final CartCallback callback) {
        // The URL is the base apiUrl followed directly by "/getCart". No slash handling is done,
        // so a base ending in "/" would give a double slash.
        String url = String.format("%s/getCart", MyApplication.getInstance().apiUrl);

        // Only the two shared activity base classes can show loading. Any other Context, such as
        // an application or service context, gets no indicator. AbstractFragmentActivity is tested
        // first, so a class that is both only takes that branch.
        if (showProgress) {
            if (context instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity) context).showLoading(true);
            }
            else if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).showLoading(true);
            }
        }

        // Anonymous StringRequest subclass: the listener and error listener handle the result,
        // while the overridden getHeaders and getParams supply headers and form body when Volley
        // sends the request.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is hidden before parsing, so it is cleared even when the
                        // body is invalid JSON. The same showProgress test keeps this from hiding
                        // an indicator something else showed.
                        if (showProgress) {
                            if (context instanceof AbstractFragmentActivity) {
                                ((AbstractFragmentActivity) context).showLoading(false);
                            }
                            else if (context instanceof AbstractActivity) {
                                ((AbstractActivity) context).showLoading(false);
                            }
                        }

                        try {
                            // Throws JSONException when the body is not a JSON object, for example
                            // an HTML error page with a 200 status, which sends control to the
                            // parse-error branch below.
                            JSONObject json = new JSONObject(response);

                            // A missing or non-numeric "status" reads as 0 and is handled as a
                            // server error. Any non-zero value, such as 1 or 2, takes the success
                            // branch.
                            int status = json.optInt("status");
                            if (status == 0) {
                                // The ApiError gets the whole response object, not just a message
                                // string, so it can read the server's error fields itself.
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                // optJSONObject yields null when "data" is missing or not an
                                // object, which leads to the all-null callback in the else branch.
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // When "cart" is absent, fromJson receives null and returns
                                    // null, so a successful response can still deliver a null cart
                                    // with a null apiError.
                                    Cart cart = Cart.fromJson(jsonData.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(jsonData.optJSONArray("items"));
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(jsonData.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(jsonData.optJSONObject("point_setting"));
                                    // This changes shared session state: the logged-in user's
                                    // point balance is replaced by "current_user_point" and
                                    // becomes 0 if that key is missing. With no logged-in user
                                    // (currentUser null) the value is ignored.
                                    if (UserSession.currentUser != null) {
                                        UserSession.currentUser.point = jsonData.optInt("current_user_point");
                                    }

                                    // Starts as an empty list, so a response without
                                    // "shipping_countries" gives the callback an empty list rather
                                    // than null, unlike the other lists.
                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (jsonData.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(jsonData.optJSONArray("shipping_countries"));
                                    }

                                    // Stays null unless the data object has a "message" key, so
                                    // callers can tell "no message" apart from an empty one.
                                    String message = null;
                                    if (jsonData.has("message")) {
                                        message = jsonData.optString("message");
                                    }

                                    // Success delivery. Every parsed part is passed together, and
                                    // the order of arguments must match CartCallback's parameter
                                    // order exactly.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);
                                }
                                else {
                                    // Success status but no data object. apiError is null here as
                                    // well, so callers must null-check cart before using it rather
                                    // than relying on apiError alone.
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }
                            }

                        } catch (JSONException e) {
                            // The stack trace goes to standard error only. The caller is told
                            // through a generic parse-error text loaded from string resources.
                            e.printStackTrace();

                            // This ApiError is built from a plain message, unlike the server-error
                            // and network-error cases, which pass the JSON or the VolleyError.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The indicator is hidden on failure with the same showProgress rule as
                        // the success path, so every request that showed it also clears it.
                        if (showProgress) {
                            if (context instanceof AbstractFragmentActivity) {
                                ((AbstractFragmentActivity) context).showLoading(false);
                            }
                            else if (context instanceof AbstractActivity) {
                                ((AbstractActivity) context).showLoading(false);
                            }
                        }

                        // Volley reaches this listener for timeouts, missing connectivity and HTTP
                        // statuses outside 2xx. ApiError turns the VolleyError into the error
                        // passed to the caller.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }
                    }
                }
        ) {
            // Volley calls this while sending, so the token is read at send time. A login or
            // logout between queueing and sending changes which token goes out.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The Authorization value is the same application-wide setting for every user.
                // User identity travels separately in the Token header.
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Logged-in user's token if present, otherwise the application default
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                // Casting the application context assumes the app's Application class is
                // MyApplication; otherwise this throws ClassCastException on the network thread.
                MyApplication app = (MyApplication) context.getApplicationContext();
                // The device token is the only field sent, so the server finds the cart by device
                // rather than by a cart id.
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Turns off Volley's response cache, so each call reaches the server and a stale cart is
        // never returned from a cached response.
        stringRequest.setShouldCache(false);
        // Queues the request with requestTag on the application's shared queue. Everything after
        // this happens asynchronously.
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Adds a product to a cart and returns the refreshed cart through the same parsing as getCart.
     * The loading indicator is always shown here, and quantity -1 leaves the quantity field out of
     * the body.
     */
    public static void addToCart(final Context context, final String cart, final String product, final int quantity, final String requestTag, final CartCallback callback) {
        String url = String.format("%s/addToCart", MyApplication.getInstance().apiUrl);

        // No showProgress flag: the indicator is shown for every call when the context is one of
        // the two activity base classes.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hides the indicator unconditionally, which mirrors the unconditional
                        // show above.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // The same status rule as getCart applies: 0 or a missing status is a
                            // failure, and any other value is a success.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // From here on the parsing mirrors getCart, so the server is
                                    // expected to return the full cart payload after an item is
                                    // added.
                                    Cart cart = Cart.fromJson(jsonData.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(jsonData.optJSONArray("items"));
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(jsonData.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(jsonData.optJSONObject("point_setting"));
                                    // Updates the shared user point balance as getCart does. A
                                    // cart change can therefore change the point value shown
                                    // elsewhere in the app.
                                    if (UserSession.currentUser != null) {
                                        UserSession.currentUser.point = jsonData.optInt("current_user_point");
                                    }

                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (jsonData.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(jsonData.optJSONArray("shipping_countries"));
                                    }

                                    String message = null;
                                    if (jsonData.has("message")) {
                                        message = jsonData.optString("message");
                                    }

                                    // The caller receives the whole updated cart, not just the
                                    // added item, and can replace its displayed state in one step.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);
                                }
                                else {
                                    // The server accepted the add but sent no data. The caller
                                    // receives seven nulls with no ApiError.
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // An invalid body still counts as a failure for the caller, even
                            // though the item may already have been added on the server.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network and HTTP failures report through the same callback shape as
                        // server-side errors, with all data arguments null.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Uses the same token selection as getCart: the user token when logged in,
                // otherwise the application default.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                // Only deviceToken is read from the application object; the other values come from
                // the method's final parameters captured by this anonymous class.
                MyApplication app = (MyApplication) context.getApplicationContext();
                // cart and product are sent exactly as the caller passed them, as form fields
                // named "cart" and "product".
                params.put("cart", cart);
                params.put("product", product);
                // -1 leaves the quantity to the server
                if (quantity != -1) {
                    // For example, quantity 3 sends quantity=3 and quantity 0 sends quantity=0.
                    // Only -1 is treated specially.
                    params.put("quantity", String.valueOf(quantity));
                }
                // The device token goes into the body along with the cart id, so both identify the
                // target cart to the server.
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Caching is off here as in getCart, so repeating an add always goes to the server.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Sets the destination country for this device's cart and reloads the cart. The text is sent
     * exactly as given, with no lookup or validation against the cached ShippingCountry list.
     */
    public static void changeShippingCountry(final Context context, final String shippingCountryText, final String requestTag, final CartCallback callback) {
        String url = String.format("%s/changeShippingCountry", MyApplication.getInstance().apiUrl);

        // The indicator is always shown, as in addToCart.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // Status 0 means the server rejected the country. The cart is not
                            // returned on that branch.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // The reloaded cart's shippingCountry field carries whatever
                                    // the server now stores, or stays null if the response omits
                                    // the key.
                                    Cart cart = Cart.fromJson(jsonData.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(jsonData.optJSONArray("items"));
                                    // Shipping choices are re-read after a country change, so
                                    // callers should replace any list they cached before this
                                    // call.
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(jsonData.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(jsonData.optJSONObject("point_setting"));
                                    if (UserSession.currentUser != null) {
                                        UserSession.currentUser.point = jsonData.optInt("current_user_point");
                                    }

                                    // Countries default to an empty list here as well, so a
                                    // response without them never yields null for this argument.
                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (jsonData.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(jsonData.optJSONArray("shipping_countries"));
                                    }

                                    String message = null;
                                    if (jsonData.has("message")) {
                                        message = jsonData.optString("message");
                                    }

                                    // Success path. The new country, shipping choices and items
                                    // arrive together in one callback.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);
                                }
                                else {
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Parse failures reuse the shared resource message and do not say
                            // which request failed.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // The VolleyError is wrapped the same way for every request in this class.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // The token is chosen per request, so a logout in between reverts to the default
                // token.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                params.put("device_token", app.deviceToken);
                // The form field is named "shipping_country" and carries the raw text parameter.
                params.put("shipping_country", shippingCountryText);
                return params;
            }

        };

        // No caching, so the change always reaches the server.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Selects a shipping method by id for this device's cart and reloads the cart. The id travels
     * as a string, while the reloaded Cart stores shippingMethod as an int.
     */
    public static void selectShippingMethod(final Context context, final String shippingMethodId, final String requestTag, final CartCallback callback) {
        String url = String.format("%s/selectShippingMethod", MyApplication.getInstance().apiUrl);

        // The indicator is always shown for this call.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // A rejected method, status 0, returns only the ApiError with every
                            // data argument null.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // After this call the cart's shippingMethod reflects the
                                    // server's choice, which callers can compare with the
                                    // requested id.
                                    Cart cart = Cart.fromJson(jsonData.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(jsonData.optJSONArray("items"));
                                    // Shipping choices come back with the cart, so the selection
                                    // list can be redrawn from the same response.
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(jsonData.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(jsonData.optJSONObject("point_setting"));
                                    if (UserSession.currentUser != null) {
                                        // The point balance update runs on every cart-returning
                                        // success, including a change of shipping method.
                                        UserSession.currentUser.point = jsonData.optInt("current_user_point");
                                    }

                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (jsonData.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(jsonData.optJSONArray("shipping_countries"));
                                    }

                                    String message = null;
                                    if (jsonData.has("message")) {
                                        message = jsonData.optString("message");
                                    }

                                    // The cart, items and choices are handed over in one callback.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);
                                }
                                else {
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // A malformed body gives the generic resource error message.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network failure path; all data arguments are null.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Same token selection as the other requests.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                // The id string is sent unchanged under "shipping_method"; it is not parsed or
                // checked here.
                params.put("shipping_method", shippingMethodId);
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Uncached POST, queued under requestTag.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Asks the server to apply the given number of points to this device's cart. The new user
     * balance comes back as "current_user_point" and is written into UserSession before the
     * callback runs.
     */
    public static void redeemPoint(final Context context, final int point, final String requestTag, final CartCallback callback) {
        String url = String.format("%s/redeemPointForCart", MyApplication.getInstance().apiUrl);

        // The indicator is always shown for redemption.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            // Logs the raw response body at info level under the tag "TAG_DEBUG"
                            // whenever it parses as JSON. A body that fails to parse is never
                            // logged, because the constructor above throws first.
                            Log.i("TAG_DEBUG", "RESPONSE REDEEM POINT: " + response);

                            int status = json.optInt("status");
                            // A refused redemption returns status 0. The session point balance is
                            // left unchanged on that branch.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                // The local variable is named data here instead of jsonData, but
                                // it is used exactly as in the other cart calls.
                                JSONObject data = json.optJSONObject("data");
                                if (data != null) {
                                    // The cart's pointRedeem field reflects the redemption the
                                    // server recorded.
                                    Cart cart = Cart.fromJson(data.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(data.optJSONArray("items"));
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(data.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(data.optJSONObject("point_setting"));
                                    if (UserSession.currentUser != null) {
                                        // This write is what updates the user's point balance in
                                        // the session after a redemption.
                                        UserSession.currentUser.point = data.optInt("current_user_point");
                                    }

                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (data.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(data.optJSONArray("shipping_countries"));
                                    }

                                    String message = null;
                                    if (data.has("message")) {
                                        message = data.optString("message");
                                    }

                                    // On success the callback receives the updated cart and point
                                    // setting, so the caller can show the new totals.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);

                                }
                                else {
                                    // A success status without data gives seven nulls, and the
                                    // session balance is not touched.
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Parse failure after a redemption request: the caller learns only
                            // that the body could not be read.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network failure path for redemption.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Same token selection as the other requests.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                params.put("device_token", app.deviceToken);
                // For example, point 150 is sent as "150". There is no range check here, so 0 or
                // negative values reach the server unchanged.
                params.put("point", String.valueOf(point));

                return params;
            }

        };

        // Uncached POST, queued under requestTag.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Turns this device's cart into an order and reports the result as an Order through
     * OrderCallback rather than a cart. The shipping address and the customer's message are sent
     * as given.
     */
    public static void confirmOrder(final Context context, final String shippingAddress, final String message, final String requestTag, final OrderCallback callback) {
        String url = String.format("%s/confirmOrder", MyApplication.getInstance().apiUrl);

        // The indicator is always shown while the order is placed.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // Status 0 means the order was refused. The callback receives a null
                            // order and the ApiError.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onOrderConfirmed(null, apiError);
                                }
                            }
                            else {
                                // The data object goes straight to Order.fromJson. When "data" is
                                // missing, optJSONObject yields null and that null is what
                                // Order.fromJson receives.
                                JSONObject jsonData = json.optJSONObject("data");
                                Order order = Order.fromJson(jsonData);
                                // Success path: apiError is null and the order comes from
                                // Order.fromJson.
                                callback.onOrderConfirmed(order, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // The order may already exist on the server even though its response
                            // could not be parsed.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onOrderConfirmed(null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network failure path; the order argument is null.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onOrderConfirmed(null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Same token selection as the other requests.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                // The address string is sent under "shipping_address"; its format is not checked
                // here.
                params.put("shipping_address", shippingAddress);
                params.put("message", message);
                // channel is always the literal "android", the same value requestQuotation sends.
                params.put("channel", "android");
                // The device token tells the server which cart to convert.
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Uncached POST. Retries are governed only by Volley's retry policy on the queue.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Asks the server to begin checkout for this device's cart and returns the cart payload
     * through CartCallback. It works like getCart, but the loading indicator is always shown, and
     * only the device token is sent.
     */
    public static void checkout(final Context context, final String requestTag, final CartCallback callback) {
        String url = String.format("%s/checkout", MyApplication.getInstance().apiUrl);

        // The indicator is always shown for checkout.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // A rejected checkout yields an ApiError with every data argument
                            // null.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onCartLoaded(null, null, null, null, null, null, apiError);
                                }
                            }
                            else {
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // The cart returned at checkout is parsed the same way as in
                                    // the other cart calls.
                                    Cart cart = Cart.fromJson(jsonData.optJSONObject("cart"));
                                    List<CartItem> cartItemList = CartItem.fromJsonArray(jsonData.optJSONArray("items"));
                                    List<ShippingChoice> shippingChoiceList = ShippingChoice.fromJsonArray(jsonData.optJSONArray("shipping_choices"));
                                    PointSetting pointSetting = PointSetting.fromJson(jsonData.optJSONObject("point_setting"));
                                    if (UserSession.currentUser != null) {
                                        // The user point balance is refreshed here too, so
                                        // checkout can show the points available for redemption.
                                        UserSession.currentUser.point = jsonData.optInt("current_user_point");
                                    }

                                    // The country list defaults to empty when the response omits
                                    // it.
                                    List<ShippingCountry> shippingCountryList = new ArrayList<>();
                                    if (jsonData.has("shipping_countries")) {
                                        shippingCountryList = ShippingCountry.fromJsonArray(jsonData.optJSONArray("shipping_countries"));
                                    }

                                    String message = null;
                                    if (jsonData.has("message")) {
                                        message = jsonData.optString("message");
                                    }

                                    // On success the callback receives everything needed to render
                                    // the checkout screen in one call.
                                    callback.onCartLoaded(cart, cartItemList, shippingChoiceList, shippingCountryList, message, pointSetting, null);
                                }
                                else {
                                    // Success without data yields seven nulls.
                                    callback.onCartLoaded(null, null, null, null, null, null, null);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Parse failure yields the generic resource message.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onCartLoaded(null, null, null, null, null, null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network failure path for checkout.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onCartLoaded(null, null, null, null, null, null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Same token selection as the other requests.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                // Only the device token is sent; the server derives everything else from the
                // stored cart.
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Uncached POST, queued under requestTag.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Requests a quotation for this device's cart, addressed by quotationAttention and name, and
     * delivers a Quotation or an ApiError through QuotationCallback.
     */
    public static void requestQuotation(final Context context, final String quotationAttention, final String name, final String requestTag, final QuotationCallback callback) {
        String url = String.format("%s/requestQuotation", MyApplication.getInstance().apiUrl);

        // The indicator is always shown while the quotation is requested.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showLoading(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showLoading(true);
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            int status = json.optInt("status");
                            // Status 0 gives a null quotation and the ApiError.
                            if (status == 0) {
                                ApiError apiError = new ApiError(context, json);

                                if (callback != null) {
                                    callback.onQuotation(null, apiError);
                                }
                            }
                            else {
                                // The data object, or null when absent, goes straight to
                                // Quotation.fromJson.
                                JSONObject jsonData = json.optJSONObject("data");
                                Quotation quotation = Quotation.fromJson(jsonData);
                                // Success path: apiError is null.
                                callback.onQuotation(quotation, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Parse failure yields the generic resource message.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if ( callback != null) {
                                callback.onQuotation(null, apiError);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showLoading(false);
                        }
                        else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showLoading(false);
                        }

                        // Network failure path; the quotation argument is null.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) {
                            callback.onQuotation(null, apiError);
                        }

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().authorization);
                // Same token selection as the other requests.
                String token = MyApplication.getInstance().defaultToken;
                if (UserSession.currentUser != null) {
                    token = UserSession.currentUser.token;
                }
                headers.put("Token", token);
                return headers;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();

                MyApplication app = (MyApplication) context.getApplicationContext();
                // The attention and name strings are sent under "quotation_attention" and "name"
                // exactly as the caller passed them.
                params.put("quotation_attention", quotationAttention);
                // channel is the fixed literal "android", matching confirmOrder.
                params.put("channel", "android");
                params.put("name", name);
                // The device token identifies the cart the quotation is for.
                params.put("device_token", app.deviceToken);

                return params;
            }

        };

        // Uncached POST, queued under requestTag.
        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Returns 0 because the Parcel holds only ints and strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field by field. A Parcel carries no field
     * names, so a mismatch silently assigns values to the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeInt(this.userId);
        dest.writeString(this.deviceToken);
        dest.writeString(this.updated);
        dest.writeInt(this.shippingMethod);
        // writeString accepts null, so a missing shippingCountry survives the round trip as null.
        dest.writeString(this.shippingCountry);
        dest.writeInt(this.userAddress);
        dest.writeInt(this.totalQuantity);
        // shop is written after totalQuantity rather than in declaration order. The constructor
        // reads it at the same position, and that position is what matters.
        dest.writeInt(this.shop);
        dest.writeInt(this.point);
        // The two point fields come last, so a new field added here must also be read last in the
        // constructor.
        dest.writeInt(this.pointRedeem);
    }

    /**
     * Rebuilds a Cart by reading values in exactly the order writeToParcel wrote them. Adding a
     * field means inserting its write and its read at the same position; otherwise every later
     * value shifts by one.
     */
    protected Cart(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.userId = in.readInt();
        this.deviceToken = in.readString();
        this.updated = in.readString();
        this.shippingMethod = in.readInt();
        // readString returns null when null was written, which keeps the nullable rule of
        // shippingCountry.
        this.shippingCountry = in.readString();
        this.userAddress = in.readInt();
        this.totalQuantity = in.readInt();
        this.shop = in.readInt();
        this.point = in.readInt();
        this.pointRedeem = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to recreate Cart objects from a Parcel, for example
     * when a Cart is passed as an Intent extra.
     */
    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel source) {
            // Delegates to the protected Parcel constructor, which holds the read order.
            return new Cart(source);
        }

        @Override
        public Cart[] newArray(int size) {
            // Returns an array of the requested size with every slot null; Android fills it
            // afterwards.
            return new Cart[size];
        }
    };
}
