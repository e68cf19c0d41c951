package com.garronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Replacement for the app's API server, which can't be had here. It serves only what the app
 * calls, on the JDK's own HTTP server, and computes every reply from the request and its state:
 * - the cart endpoints that Cart posts to, with one cart per device_token and a point balance per
 *   member found by the Token header;
 * - getCategory and getContactList, for Category.load and ContactItem.load;
 * - /videos, a paged list in the YouTube Data API's shape (key, maxResults, pageToken);
 * - /images/<name>.png, a solid image for the thumbnails and contact pictures it hands out.
 * Run it alone with: java stubs/server/com/garronia/stubs/ApiServer.java 8080
 */
public class ApiServer {

    /** The member the stub knows: send this Token header to be logged in. */
    public static final String MEMBER_TOKEN = "member-token";
    private static final double POINT_VALUE = 0.1;
    private static final int VIDEO_COUNT = 7;

    private static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, String> COUNTRIES = new LinkedHashMap<>();
    private static final Map<String, List<Object[]>> SHIPPING = new HashMap<>();
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    private static final List<String[]> CONTACTS = new ArrayList<>();

    static {
        PRODUCTS.put("1", new Object[]{"Coffee mug", 12.5});
        PRODUCTS.put("2", new Object[]{"T-shirt", 20.0});
        PRODUCTS.put("3", new Object[]{"Tote bag", 8.0});
        COUNTRIES.put("TH", "Thailand");
        COUNTRIES.put("JP", "Japan");
        SHIPPING.put("TH", List.of(new Object[]{1, "EMS", 5.0}, new Object[]{2, "Registered mail", 2.0}));
        SHIPPING.put("JP", List.<Object[]>of(new Object[]{3, "Air mail", 10.0}));
        CATEGORIES.put("support", "Customer support");
        CATEGORIES.put("sales", "Sales");
        // category, name, value, type, image name (empty: none)
        CONTACTS.add(new String[]{"support", "Call center", "02-123-4567#1", "calling", ""});
        CONTACTS.add(new String[]{"support", "Hotline", "1234", "dial", ""});
        CONTACTS.add(new String[]{"support", "Email", "support@example.com", "email", ""});
        CONTACTS.add(new String[]{"support", "LINE", "@garronia", "line", ""});
        CONTACTS.add(new String[]{"support", "Office hours", "Mon-Fri 9:00-18:00", "other", ""});
        CONTACTS.add(new String[]{"sales", "Online shop", "shop.example.com", "website", ""});
        CONTACTS.add(new String[]{"sales", "Catalogue", "example.com/catalogue", "browser", ""});
        CONTACTS.add(new String[]{"sales", "Sales manager", "02-765-4321", "calling", "sales-manager"});
    }

    private static class CartState {
        int id;
        Map<String, Integer> items = new LinkedHashMap<>();
        String country;
        int method;
        int pointRedeem;
    }

    private final HttpServer server;
    private final Map<String, CartState> carts = new HashMap<>();
    private final Map<String, Integer> memberPoints = new HashMap<>();
    private int lastCartId;
    private int lastOrderId;
    private int lastQuotationId;

    public ApiServer(int port) throws IOException {
        memberPoints.put(MEMBER_TOKEN, 500);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]));
        System.out.println("API server replacement on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/images/")) {
            sendImage(exchange, path);
            return;
        }
        if (path.equals("/videos")) {
            // Only key, pageToken and maxResults are read; the YouTube Data API's search.list also
            // requires a part parameter, which is ignored here.
            Map<String, Object> reply = videos(parseForm(exchange.getRequestURI().getRawQuery()), base);
            Object error = reply.get("error");
            send(exchange, error == null ? 200 : (Integer) ((Map<?, ?>) error).get("code"), reply);
            return;
        }
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, refusal("unauthorized", "The Authorization header is missing"));
            return;
        }
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Object reply;
        switch (endpoint) {
            case "getCategory":
                reply = category(form.get("category_code"));
                break;
            case "getContactList":
                reply = contacts(form.get("category_code"), base);
                break;
            case "confirmOrder":
                reply = confirmOrder(exchange, form);
                break;
            case "requestQuotation":
                reply = requestQuotation(exchange, form);
                break;
            default:
                reply = cartCall(exchange, endpoint, form);
        }
        send(exchange, reply == null ? 404 : 200, reply == null ? refusal("not_found", path) : reply);
    }

    private Map<String, Object> cartCall(HttpExchange exchange, String endpoint, Map<String, String> form) {
        CartState cart = cart(form.get("device_token"));
        String token = exchange.getRequestHeaders().getFirst("Token");
        switch (endpoint) {
            case "getCart":
            case "checkout":
                if (endpoint.equals("checkout") && cart.items.isEmpty()) {
                    return refusal("empty_cart", "The cart is empty");
                }
                break;
            case "addToCart":
                String product = form.get("product");
                if (!PRODUCTS.containsKey(product)) {
                    return refusal("product_not_found", "No product " + product);
                }
                // without a quantity one more is added; a quantity of 0 or less removes the line
                int quantity = form.containsKey("quantity")
                        ? Integer.parseInt(form.get("quantity"))
                        : cart.items.getOrDefault(product, 0) + 1;
                if (quantity > 0) {
                    cart.items.put(product, quantity);
                } else {
                    cart.items.remove(product);
                }
                break;
            case "changeShippingCountry":
                String country = form.get("shipping_country");
                if (!COUNTRIES.containsKey(country)) {
                    return refusal("country_not_offered", "No shipping to " + country);
                }
                cart.country = country;
                cart.method = 0;
                break;
            case "selectShippingMethod":
                int method = Integer.parseInt(form.get("shipping_method"));
                if (shippingChoice(cart, method) == null) {
                    return refusal("method_not_offered", "That shipping method is not offered");
                }
                cart.method = method;
                break;
            case "redeemPointForCart":
                int point = Integer.parseInt(form.get("point"));
                if (point < 0 || point > memberPoints.getOrDefault(token, 0)) {
                    return refusal("not_enough_points", "You don't have " + point + " points");
                }
                cart.pointRedeem = point;
                break;
            default:
                return null;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cart", cartJson(cart, form.get("device_token")));
        List<Object> items = new ArrayList<>();
        int line = 0;
        for (Map.Entry<String, Integer> item : cart.items.entrySet()) {
            Object[] product = PRODUCTS.get(item.getKey());
            items.add(map("id", ++line, "product", item.getKey(), "name", product[0], "price", product[1],
                    "quantity", item.getValue()));
        }
        data.put("items", items);
        List<Object> choices = new ArrayList<>();
        for (Object[] choice : SHIPPING.getOrDefault(cart.country, List.of())) {
            choices.add(map("id", choice[0], "name", choice[1], "price", choice[2]));
        }
        data.put("shipping_choices", choices);
        List<Object> countries = new ArrayList<>();
        for (Map.Entry<String, String> country : COUNTRIES.entrySet()) {
            countries.add(map("code", country.getKey(), "name", country.getValue()));
        }
        data.put("shipping_countries", countries);
        data.put("point_setting", map("enabled", true, "point_value", POINT_VALUE));
        if (memberPoints.containsKey(token)) {
            data.put("current_user_point", memberPoints.get(token) - cart.pointRedeem);
        }
        return map("status", 1, "data", data);
    }

    private Map<String, Object> confirmOrder(HttpExchange exchange, Map<String, String> form) {
        CartState cart = cart(form.get("device_token"));
        if (cart.items.isEmpty()) {
            return refusal("empty_cart", "The cart is empty");
        }
        double total = total(cart);
        String token = exchange.getRequestHeaders().getFirst("Token");
        if (memberPoints.containsKey(token)) {
            memberPoints.put(token, memberPoints.get(token) - cart.pointRedeem);
        }
        carts.remove(form.get("device_token"));
        return map("status", 1, "data", map("id", ++lastOrderId, "total", total, "status", "pending",
                "shipping_address", form.get("shipping_address"), "message", form.get("message")));
    }

    private Map<String, Object> requestQuotation(HttpExchange exchange, Map<String, String> form) {
        CartState cart = cart(form.get("device_token"));
        return map("status", 1, "data", map("id", ++lastQuotationId, "name", form.get("name"),
                "quotation_attention", form.get("quotation_attention"), "total", total(cart)));
    }

    private CartState cart(String deviceToken) {
        CartState cart = carts.get(deviceToken);
        if (cart == null) {
            cart = new CartState();
            cart.id = ++lastCartId;
            carts.put(deviceToken, cart);
        }
        return cart;
    }

    private static Object[] shippingChoice(CartState cart, int method) {
        for (Object[] choice : SHIPPING.getOrDefault(cart.country, List.of())) {
            if (choice[0].equals(method)) {
                return choice;
            }
        }
        return null;
    }

    private static double total(CartState cart) {
        double total = 0;
        for (Map.Entry<String, Integer> item : cart.items.entrySet()) {
            total += (Double) PRODUCTS.get(item.getKey())[1] * item.getValue();
        }
        Object[] choice = shippingChoice(cart, cart.method);
        return total + (choice == null ? 0 : (Double) choice[2]) - cart.pointRedeem * POINT_VALUE;
    }

    private static Map<String, Object> cartJson(CartState cart, String deviceToken) {
        int quantity = 0;
        for (int each : cart.items.values()) {
            quantity += each;
        }
        Map<String, Object> json = map("id", cart.id, "device_token", deviceToken, "shipping_method", cart.method,
                "total_quantity", quantity, "point_redeem", cart.pointRedeem);
        if (cart.country != null) {
            json.put("shipping_country", cart.country);
        }
        return json;
    }

    private static Map<String, Object> category(String code) {
        if (!CATEGORIES.containsKey(code)) {
            return refusal("category_not_found", "No category " + code);
        }
        return map("status", 1, "data", map("id", new ArrayList<>(CATEGORIES.keySet()).indexOf(code) + 1,
                "category_code", code, "name", CATEGORIES.get(code)));
    }

    /** Code "0" lists every category's contacts. */
    private static Map<String, Object> contacts(String code, String base) {
        if (!"0".equals(code) && !CATEGORIES.containsKey(code)) {
            return refusal("category_not_found", "No category " + code);
        }
        List<Object> list = new ArrayList<>();
        for (String[] contact : CONTACTS) {
            if (code.equals("0") || contact[0].equals(code)) {
                Map<String, Object> json = map("name", contact[1], "value", contact[2], "type", contact[3]);
                if (!contact[4].isEmpty()) {
                    json.put("image", map("url", base + "/images/" + contact[4] + ".png"));
                }
                list.add(json);
            }
        }
        return map("status", 1, "data", list);
    }

    /**
     * The YouTube Data API's list shape. Refused as the API does: a missing key with 401, a page
     * token it did not hand out with 400.
     */
    private static Map<String, Object> videos(Map<String, String> query, String base) {
        if (query.getOrDefault("key", "").isEmpty()) {
            return map("error", map("code", 401, "message", "Login Required"));
        }
        String pageToken = query.getOrDefault("pageToken", "0");
        // Page tokens here are decimal item offsets, while the YouTube Data API hands out opaque
        // tokens; a client that builds or parses tokens would only work against this server.
        if (!pageToken.matches("[0-9]+") || Integer.parseInt(pageToken) >= VIDEO_COUNT) {
            return map("error", map("code", 400, "message", "Invalid page token " + pageToken));
        }
        int start = Integer.parseInt(pageToken);
        // maxResults is used as given. The YouTube Data API allows only 0 to 50, but here a larger
        // value just runs to the last video and a negative one gives an empty page.
        int end = Math.min(VIDEO_COUNT, start + Integer.parseInt(query.getOrDefault("maxResults", "5")));
        List<Object> items = new ArrayList<>();
        for (int i = start; i < end; i++) {
            String id = "video" + (i + 1);
            items.add(map("id", map("kind", "youtube#video", "videoId", id), "snippet", map(
                    "title", "Video " + (i + 1), "description", "Description of video " + (i + 1),
                    "thumbnails", map("high", map("url", base + "/images/" + id + ".png")))));
        }
        // The reply has no etag, pageInfo or prevPageToken, all of which the YouTube Data API's
        // search list includes.
        Map<String, Object> reply = map("kind", "youtube#searchListResponse", "items", items);
        if (end < VIDEO_COUNT) {
            reply.put("nextPageToken", String.valueOf(end));
        }
        return reply;
    }

    private static Map<String, Object> refusal(String code, String message) {
        return map("status", 0, "code", code, "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object each : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(each));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(value);
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        respond(exchange, status, body);
    }

    /** A solid square whose colour comes from the image's name. */
    private static void sendImage(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        respond(exchange, 200, out.toByteArray());
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
