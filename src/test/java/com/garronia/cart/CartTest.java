/*
 * Drives the cart calls against a local stub server from a website screen and checks what reaches
 * the caller. One shared callback copies every answer into fields, and each test waits on the
 * answered flag before it reads them. Calls that show the loading overlay must put it up before
 * they return and take it down by the time the callback runs. The checks cover success, the four
 * failure kinds, the headers sent, and a parcel round trip. Tests are independent because the stub
 * restarts and the signed-in user is cleared around each one.
 */
package com.garronia.cart;

import static com.garronia.testing.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.garronia.application.MyApplication;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.session.UserSession;
import com.garronia.stubs.ApiServer;
import com.garronia.testing.Backend;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    private ApiServer server;
    private WebsiteActivity screen;

    private boolean answered;
    private Cart cart;
    private List<CartItem> items;
    private List<ShippingChoice> choices;
    private List<ShippingCountry> countries;
    private PointSetting pointSetting;
    private ApiError error;

    /**
     * Stores each argument except the message so a test can read the last answer. A null cart or
     * null lists here mean the call gave nothing back, not that the callback never ran.
     */
    private final Cart.CartCallback callback = (cart, items, choices, countries, message, pointSetting, error) -> {
        answered = true;
        this.cart = cart;
        this.items = items;
        this.choices = choices;
        this.countries = countries;
        this.pointSetting = pointSetting;
        this.error = error;
    };

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Intent intent = new Intent().putExtra("website_url", "example.com").putExtra("layout_name", "Cart");
        screen = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // The current user is static, so a member set by one test would otherwise change the Token
        // header and point balance seen by the next.
        UserSession.currentUser = null;
    }

    private View overlay() {
        return screen.getWindow().getDecorView().findViewWithTag("loading_overlay");
    }

    /** Waits for the callback, checking that the overlay was up while the call ran and is cleared after. */
    private void awaitWithOverlay() throws InterruptedException {
        // Asserted right after the call is started, so the overlay has to be added before the call
        // returns rather than when the answer comes back.
        assertNotNull(overlay());
        await(() -> answered);
        assertNull(overlay());
        // Resetting the flag lets the next call in the same test wait for its own answer instead
        // of passing at once.
        answered = false;
    }

    private void add(String product, int quantity) throws InterruptedException {
        Cart.addToCart(screen, "", product, quantity, "test", callback);
        awaitWithOverlay();
    }

    private static UserSession.User member() {
        UserSession.User user = new UserSession.User();
        // The stub's member token is what makes the stub treat requests as coming from a signed-in
        // member.
        user.token = ApiServer.MEMBER_TOKEN;
        return user;
    }

    @Test
    public void loadCart() throws Exception {
        // With false the call runs without the overlay, which is why this test waits with a plain
        // await. The test below that passes true uses the overlay check instead.
        Cart.getCart(screen, false, "test", callback);
        assertNull(overlay());
        await(() -> answered);
        assertNull(error);
        assertEquals(MyApplication.getInstance().deviceToken, cart.deviceToken);
        assertEquals(0, items.size());
        assertEquals("Thailand", countries.get(0).name);
        assertEquals(0.1, pointSetting.pointValue, 0.001);
    }

    @Test
    public void addToCart() throws Exception {
        // The cart starts empty, so after this call the mug is the only row.
        add("1", 2);
        assertEquals("Coffee mug", items.get(0).name);
        assertEquals(2, items.get(0).quantity);
        // The second call for the same product is expected to update that one row rather than add
        // another. The row then reads 3, and so does the cart's total.
        add("1", -1);
        assertEquals(3, items.get(0).quantity);
        assertEquals(3, cart.totalQuantity);
    }

    @Test
    public void changeShippingCountry() throws Exception {
        Cart.changeShippingCountry(screen, "JP", "test", callback);
        awaitWithOverlay();
        assertEquals("JP", cart.shippingCountry);
        assertEquals("Air mail", choices.get(0).name);
        assertEquals(1, choices.size());
    }

    @Test
    public void selectShippingMethod() throws Exception {
        Cart.changeShippingCountry(screen, "TH", "test", callback);
        awaitWithOverlay();
        // The second choice the stub lists for TH carries id 2, which the cart then reports as its
        // shipping method.
        Cart.selectShippingMethod(screen, String.valueOf(choices.get(1).id), "test", callback);
        awaitWithOverlay();
        assertEquals(2, cart.shippingMethod);
    }

    @Test
    public void redeemPointUpdatesTheUsersBalance() throws Exception {
        UserSession.currentUser = member();
        Cart.redeemPoint(screen, 120, "test", callback);
        awaitWithOverlay();
        assertEquals(120, cart.pointRedeem);
        // After 120 points are redeemed, 380 remain, so the stub's member starts with 500 points.
        assertEquals(380, UserSession.currentUser.point);
    }

    @Test
    public void checkout() throws Exception {
        add("3", 1);
        Cart.checkout(screen, "test", callback);
        awaitWithOverlay();
        assertNull(error);
        assertEquals(1, cart.totalQuantity);
        assertEquals("Tote bag", items.get(0).name);
    }

    @Test
    public void confirmOrder() throws Exception {
        add("2", 1);
        Cart.changeShippingCountry(screen, "TH", "test", callback);
        awaitWithOverlay();
        Cart.selectShippingMethod(screen, "2", "test", callback);
        awaitWithOverlay();
        // A one-slot array holds the result because the lambda cannot assign to a local variable.
        final Order[] order = new Order[1];
        Cart.confirmOrder(screen, "1 Main Street", "Leave at the door", "test", (placed, apiError) -> {
            order[0] = placed;
            answered = true;
        });
        awaitWithOverlay();
        assertEquals(22.0, order[0].total, 0.001);
        assertEquals("1 Main Street", order[0].shippingAddress);
        // Reading the cart again after the order confirms that the order empties it. This call
        // runs without the overlay, so it uses a plain await.
        Cart.getCart(screen, false, "test", callback);
        await(() -> answered);
        assertEquals(0, items.size());
    }

    @Test
    public void requestQuotation() throws Exception {
        add("1", 2);
        final Quotation[] quotation = new Quotation[1];
        Cart.requestQuotation(screen, "Purchasing", "ACME Ltd", "test", (quoted, apiError) -> {
            quotation[0] = quoted;
            answered = true;
        });
        awaitWithOverlay();
        assertEquals("ACME Ltd", quotation[0].name);
        assertEquals("Purchasing", quotation[0].attention);
        assertEquals(25.0, quotation[0].total, 0.001);
    }

    @Test
    public void everyFailureReachesTheCallerAsAnApiErrorAndClearsTheOverlay() throws Exception {
        // Covers four failures in turn: an error the server reports for an unknown product,
        // checkout of the cart left empty by that failed add, a refused connection, and a body
        // that is not JSON.
        add("9", 1);
        assertEquals("No product 9", error.message);
        assertEquals("product_not_found", error.code);

        Cart.checkout(screen, "test", callback);
        awaitWithOverlay();
        assertEquals("empty_cart", error.code);

        // Pointing the API at a closed port produces a connection failure, which is expected to
        // arrive with the configured network error code.
        MyApplication.getInstance().apiUrl = Backend.url(Backend.closedPort());
        Cart.redeemPoint(screen, 1, "test", callback);
        awaitWithOverlay();
        assertEquals(MyApplication.getInstance().config.networkErrorCode, error.code);

        HttpServer html = Backend.replying("<html>Bad gateway</html>");
        Cart.changeShippingCountry(screen, "TH", "test", callback);
        awaitWithOverlay();
        assertEquals(screen.getString(com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R.string.json_parse_error), error.message);
        // A body that cannot be parsed yields no cart at all, only the parse error message.
        assertNull(cart);
        html.stop(0);
    }

    @Test
    public void successWithoutDataGivesAllNulls() throws Exception {
        // A successful status with no data must give null cart and lists and no error. An empty
        // answer is not treated as a failure.
        HttpServer empty = Backend.replying("{\"status\":1}");
        Cart.getCart(screen, true, "test", callback);
        awaitWithOverlay();
        assertNull(cart);
        assertNull(items);
        assertNull(error);
        empty.stop(0);
    }

    @Test
    public void tokenHeaderIsTheUsersElseTheDefault() throws Exception {
        HttpServer recorder = Backend.replying("{\"status\":1}");
        Cart.getCart(screen, false, "test", callback);
        await(() -> answered);
        // With no user signed in, the Token header falls back to guest, while Authorization always
        // carries the application's value.
        assertEquals("guest", Backend.lastHeaders.getFirst("Token"));
        assertEquals(MyApplication.getInstance().authorization, Backend.lastHeaders.getFirst("Authorization"));

        answered = false;
        UserSession.currentUser = member();
        Cart.getCart(screen, false, "test", callback);
        await(() -> answered);
        assertEquals(ApiServer.MEMBER_TOKEN, Backend.lastHeaders.getFirst("Token"));
        recorder.stop(0);
    }

    @Test
    public void cartReadsBackUnchangedFromAParcel() {
        Cart original = new Cart();
        original.id = 7;
        original.uuid = "u-7";
        original.deviceToken = "device";
        original.shippingMethod = 2;
        // A null country is set so the round trip shows that a null string comes back as null.
        original.shippingCountry = null;
        original.totalQuantity = 3;
        original.point = 15;
        original.pointRedeem = 40;
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The parcel has to be rewound to the start before it is read, or the read would begin
        // after the written data.
        parcel.setDataPosition(0);
        Cart copy = Cart.CREATOR.createFromParcel(parcel);
        assertEquals(7, copy.id);
        assertEquals("u-7", copy.uuid);
        assertEquals("device", copy.deviceToken);
        assertEquals(2, copy.shippingMethod);
        assertNull(copy.shippingCountry);
        assertEquals(3, copy.totalQuantity);
        assertEquals(15, copy.point);
        assertEquals(40, copy.pointRedeem);
    }
}
