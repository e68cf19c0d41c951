/*
 * Opens the contact screen against the local stub and checks how it picks the category, names the
 * header, lists contacts with icons or their own images, and acts on a tapped row by its type. A
 * category can come from a code in the layout parameter, from a category extra with its name, or,
 * under API version 10, as category zero. Tests wait for the adapter to reach the expected row
 * count, then lay out the rows so they can be read. Calls need a permission request first, and
 * errors either show the retry layout or a message, depending on whether the network failed.
 */
package com.garronia.module.contactus;

import static com.garronia.testing.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.application.MyApplication;
import com.garronia.cart.Category;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.stubs.ApiServer;
import com.garronia.testing.Backend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactUs01ActivityTest {

    private ApiServer server;
    private ContactUs01Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent intent() {
        // The layout name is what the header shows when no category name is used, as in the
        // version 9 test.
        return new Intent().putExtra("layout_code", "contact").putExtra("layout_name", "Contact us");
    }

    private Intent withCode(String code) {
        // Only the category code is passed here, so the screen must load the category to learn its
        // name.
        return intent().putExtra("layout_param", "{\"category\": \"" + code + "\"}");
    }

    private void open(Intent intent, int rows) throws InterruptedException {
        screen = Robolectric.buildActivity(ContactUs01Activity.class, intent).setup().get();
        list = screen.findViewById(R.id.listView);
        // The rows arrive after a network call, so the test waits for the count before reading
        // them.
        await(() -> list.getAdapter().getCount() == rows);
        // The list's child views exist only after items are populated, and the row lookups depend
        // on them.
        shadowOf(list).populateItems();
    }

    private String header() {
        return ((TextView) screen.findViewById(R.id.lblHeaderTitle)).getText().toString();
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private int icon(int position) {
        // Reports which drawable resource the standard icon was made from, so icons can be
        // compared by resource id.
        return shadowOf(((ImageView) row(position).findViewById(R.id.imgIconStandard)).getDrawable()).getCreatedFromResId();
    }

    private Intent tap(int position) {
        shadowOf(list).performItemClick(position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void categoryWithoutANameIsLoadedAndItsContactsListed() throws Exception {
        open(withCode("support"), 5);
        // The header comes from the category that was loaded, not from the layout name.
        assertEquals("Customer support", header());
        TextView name = row(0).findViewById(R.id.lblName);
        TextView value = row(0).findViewById(R.id.lblTelephone);
        assertEquals("Call center", name.getText().toString());
        // The value keeps its extension mark as text. The call intent later sends it with the #
        // encoded as %23.
        assertEquals("02-123-4567#1", value.getText().toString());
        assertEquals(R.drawable.contactus_calling_icon, icon(0));
    }

    @Test
    public void namedCategoryLoadsItsContactsAtOnceAndARowShowsItsOwnImage() throws Exception {
        Category sales = new Category();
        sales.categoryCode = "sales";
        sales.name = "Sales";
        // A category passed whole already has its name, so the header shows it without waiting and
        // the contacts load at once.
        open(intent().putExtra("category", sales), 3);
        assertEquals("Sales", header());
        NetworkImageView image = row(2).findViewById(R.id.imgCalling);
        assertEquals(View.VISIBLE, image.getVisibility());
        await(() -> image.getDrawable() != null);
        // A row with its own image shows that image and hides the standard type icon.
        assertEquals(View.GONE, row(2).findViewById(R.id.imgIconStandard).getVisibility());
    }

    @Test
    public void underApiVersion10CategoryZeroIsLoadedWithEveryTypesIcon() throws Exception {
        // Setting the API version below 10 makes the screen load category zero, which lists
        // contacts of every type, and makes the header fall back to the layout name.
        MyApplication.getInstance().config.appInfo.apiVersion = 9;
        open(withCode("support"), 8);
        assertEquals("Contact us", header());
        int[] icons = {R.drawable.contactus_calling_icon, R.drawable.contactus_calling_icon,
                R.drawable.contactus_email_icon, R.drawable.contactus_line_icon, R.drawable.contactus_other_icon,
                R.drawable.contactus_world_icon, R.drawable.contactus_world_icon};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(i));
        }
    }

    @Test
    public void tappingARowActsOnItsType() throws Exception {
        MyApplication.getInstance().config.appInfo.apiVersion = 9;
        open(intent(), 8);
        // Each tap yields a different kind of intent: a tel address, a chooser wrapping a SENDTO
        // email, a VIEW address, the in-app website screen with its address, or a browser VIEW.
        assertEquals("tel:1234", tap(1).getData().toString());

        Intent chooser = tap(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@example.com", email.getData().getSchemeSpecificPart());

        Intent line = tap(3);
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("http://line.me/ti/p/@garronia", line.getData().toString());

        Intent website = tap(5);
        assertEquals(WebsiteActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("shop.example.com", website.getStringExtra("website_url"));

        Intent browser = tap(6);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/catalogue", browser.getData().toString());
    }

    @Test
    public void callingAsksForThePermissionFirst() throws Exception {
        open(withCode("support"), 5);
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(list).performItemClick(0);
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Clears whatever the tap may have started, so the later checks see only what the
        // permission answer starts.
        shadow.getNextStartedActivity();

        // The answer is passed in directly with the same request code the screen uses, since no
        // real permission dialog runs.
        screen.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("This device doesn't support call phone feature", ShadowToast.getTextOfLatestToast());
        // A denied permission shows a toast and starts no call.
        assertEquals(null, shadow.getNextStartedActivity());

        // The grant has to be recorded on the application as well, since the screen may check the
        // permission again before it places the call.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-123-4567%231", call.getData().toString());
    }

    @Test
    public void networkFailureShowsTheRetryLayoutAndRetryReloads() throws Exception {
        // A closed port makes the first load fail with a network error, so the retry layout
        // appears instead of rows.
        MyApplication.getInstance().apiUrl = Backend.url(Backend.closedPort());
        Category sales = new Category();
        sales.categoryCode = "sales";
        sales.name = "Sales";
        screen = Robolectric.buildActivity(ContactUs01Activity.class, intent().putExtra("category", sales)).setup().get();
        View failed = screen.findViewById(R.id.networkFailedLayout);
        await(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.network_error),
                ((TextView) screen.findViewById(R.id.lblNetworkError)).getText().toString());

        MyApplication.getInstance().apiUrl = Backend.url(server.port());
        // After the API points back at the stub, retry reloads the three contacts and hides the
        // failure layout.
        screen.findViewById(R.id.btnRetry).performClick();
        ListView listView = screen.findViewById(R.id.listView);
        await(() -> listView.getAdapter().getCount() == 3);
        assertEquals(View.GONE, failed.getVisibility());
    }

    @Test
    public void anyOtherErrorShowsItsMessageAndLeavesTheList() throws Exception {
        open(withCode("sales"), 3);
        // A status of 0 with a code and message is a server error, not a network failure.
        HttpServer refusing = Backend.replying("{\"status\":0,\"code\":\"maintenance\",\"message\":\"Back soon\"}");
        screen.refresh(null);
        await(() -> "Back soon".equals(ShadowToast.getTextOfLatestToast()));
        // The rows loaded earlier stay and the retry layout stays hidden. Only the message is
        // shown.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.networkFailedLayout).getVisibility());
        refusing.stop(0);
    }
}
