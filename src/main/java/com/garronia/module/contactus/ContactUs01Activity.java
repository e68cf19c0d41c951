/*
 * Shows a list of contact entries and acts on a tapped entry by its type: an immediate call, the
 * dialer, an email chooser, an in-app web page, an external browser, or a profile link built from
 * the value. onCreate reads the layout extras and fonts and builds the views. From API version 10,
 * it also works out the category, from a parcelable extra or a JSON parameter, and may fetch the
 * category details before loading. refresh loads the entries for the category code into the shared
 * contacts field, which the inner adapter reads. A direct call keeps its tel URI in callNumber,
 * asks for CALL_PHONE when needed, and reaches placeCall either at once or from the permission
 * result.
 */
package com.garronia.module.contactus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.cart.ApiError;
import com.garronia.cart.Category;
import com.garronia.cart.ContactItem;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUs01Activity extends AbstractActivity {

    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Stays null until the first successful load, which getCount treats as zero rows; each
     * successful refresh replaces the list and then notifies the adapter.
     */
    private List<ContactItem> contacts;
    private Typeface regularFont;
    private Typeface boldFont;
    /**
     * Comes from the intent's parcelable, from a placeholder parsed from the JSON parameter, or
     * from the loadCategory result; refresh sends its categoryCode.
     */
    private Category category;
    private ContactAdapter adapter;
    /**
     * Holds a tel URI between the tap and the asynchronous permission result, so placeCall can
     * read it afterwards. '#' is encoded as %23 because in a URI it would start a fragment; for
     * example, "*123#" becomes "tel:*123%23".
     */
    private String callNumber;

    private class ContactAdapter extends BaseAdapter {

        /**
         * The application's shared Volley ImageLoader, which each NetworkImageView uses to fetch
         * its URL.
         */
        private ImageLoader imageLoader;

        private class ContactViewHolder {
            NetworkImageView callingImage;
            TextView nameText;
            TextView telephoneText;
            TextView subtitle;
            ImageView iconImage;
            LinearLayout detailLayout;
        }

        public ContactAdapter() {
            imageLoader = MyApplication.getInstance().getImageLoader();
        }

        /**
         * No bounds or null check: it is only safe for positions below getCount, which are the
         * positions the ListView asks for.
         */
        public ContactItem getContact(int pos) {
            return contacts.get(pos);
        }

        @Override
        public int getCount() {
            if (contacts == null)
                return 0;
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder = null;
            // A new row is inflated and its views and fonts are set up once; a recycled row gets
            // its holder back from the view tag.
            if (convertView == null) {
                // Inflate a new view
                convertView = inflater.inflate(R.layout.cell_contactus_01,
                        parent, false);
                holder = new ContactViewHolder();
                holder.callingImage = convertView
                        .findViewById(R.id.imgCalling);
                holder.iconImage = convertView
                        .findViewById(R.id.imgIconStandard);
                holder.telephoneText = convertView
                        .findViewById(R.id.lblTelephone);
                holder.detailLayout = convertView
                        .findViewById(R.id.layoutDetail);
                holder.nameText = convertView.findViewById(R.id.lblName);
                holder.nameText.setTypeface(boldFont);

                holder.telephoneText.setTypeface(regularFont);
                if (holder.subtitle != null)
                    holder.subtitle.setTypeface(boldFont);

            } else {
                // Use an existing view
                holder = (ContactViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);
            ContactItem item = getContact(position);
            holder.nameText.setText(item.name);
            holder.telephoneText.setText(item.value);

            // A row without an image shows the standard icon and anchors the text block to the
            // right of it; a row with an image shows the remote image and anchors the text block
            // to that instead. Both branches reset the anchor and both visibilities, because a
            // recycled row may come from the other case.
            if(item.image == null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.detailLayout.getLayoutParams();
                // removeRule exists only from API 17. On older versions, addRule for the same verb
                // overwrites the previous anchor, so the resulting layout is the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.RIGHT_OF);
                }
                params.addRule(RelativeLayout.RIGHT_OF, R.id.imgIconStandard);
                holder.detailLayout.setLayoutParams(params);
                holder.callingImage.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);

                // "calling" and "dial" share the phone icon, and "website" and "browser" share the
                // globe icon.
                if(item.type.equals("calling") || item.type.equals("dial")) {
                    holder.iconImage.setImageResource(R.drawable.contactus_calling_icon);
                }
                else if(item.type.equals("email"))
                    holder.iconImage.setImageResource(R.drawable.contactus_email_icon);
                else if(item.type.equals("website") || item.type.equals("browser"))
                    holder.iconImage.setImageResource(R.drawable.contactus_world_icon);
                else if(item.type.equals("line"))
                    holder.iconImage.setImageResource(R.drawable.contactus_line_icon);
                else if(item.type.equals("other"))
                    holder.iconImage.setImageResource(R.drawable.contactus_other_icon);
            }
            else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.detailLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.RIGHT_OF);
                }
                params.addRule(RelativeLayout.RIGHT_OF, R.id.imgCalling);
                holder.detailLayout.setLayoutParams(params);

                holder.callingImage.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                holder.callingImage.setImageUrl(
                        item.image.url,
                        imageLoader);
            }
            return convertView;
        }
    }

    /**
     * Runs asynchronously. On success it replaces the category, sets the header and tracks the
     * screen only when the name is non-empty, and then loads the contacts. On error the message is
     * shown and no contacts are loaded.
     */
    private void loadCategory()
    {
        // Uses the categoryCode of the placeholder category that onCreate built from the JSON
        // parameter.
        Category.load(this, category.categoryCode, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category cat, ApiError error) {
                if(error == null)
                {
                    category = cat;

                    if(category != null && category.name != null && !category.name.equals("")) {
                        setupHeader(category.name);
                        trackScreen("Contact Us Category - " + category.name);
                    }

                    refresh(null);
                }
                else
                    showError(error.message);
            }
        });
    }

    private void callWithPermission()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 9001 is the one onRequestPermissionsResult matches to continue the
            // call.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        } else {
            placeCall();
        }
    }

    /**
     * Checks the permission again because it also runs after a request the user may have denied;
     * in that case it shows a toast and starts nothing. The catch turns a failure to parse or
     * start the call into the same toast.
     */
    private void placeCall()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(callNumber));

            // the call permission may have been denied
            if( ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ){
                Toast.makeText(ContactUs01Activity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);
        }
        catch( Exception e )
        {
            Toast.makeText(ContactUs01Activity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode)
        {
            case 9001:
            {
                // Runs whatever the grant result is; placeCall's own check decides whether the
                // call starts.
                placeCall();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Assigns the inherited networkFailedLayout field before any load can call
        // showNetworkError or hideNetworkError.
        networkFailedLayout = findViewById(R.id.networkFailedLayout);
        listView = this.findViewById(R.id.listView);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int pos,
                                    long id) {
                ContactItem item = adapter.getContact(pos);
                // Every tap is logged with its type and value before the action.
                logEvent("contactus", item.type, item.value);

                if (item.type.equals("calling")) {
                    String uri = "tel:" + item.value;
                    callNumber = uri.replace("#", "%23");
                    callWithPermission();
                } else if (item.type.equals("dial")) {
                    String uri = "";
                    try {
                        uri = "tel:" + item.value;
                        uri = uri.replace("#", "%23");
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse(uri));

                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(itemView.getContext(),
                                R.string.error_device_not_supported_call,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (item.type.equals("email")) {
                    // A mailto URI with the value as the recipient goes through a chooser, so the
                    // user picks the mail app.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                            .fromParts("mailto", item.value, null));
                    startActivity(Intent.createChooser(emailIntent,
                            "Send email..."));
                } else if (item.type.equals("website")) {
                    // Opens the page inside the app, passing the value as the website_url extra.
                    Intent mIntent = new Intent(ContactUs01Activity.this,
                            WebsiteActivity.class);
                    mIntent.putExtra("website_url", item.value);
                    startActivity(mIntent);
                } else if (item.type.equals("browser")) {
                    String url = item.value;
                    if (!url.startsWith("http"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else if (item.type.equals("line")) {
                    // The value is inserted as the last path segment of the profile URL.
                    String lineUrl = String.format("http://line.me/ti/p/%s",
                            item.value);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(lineUrl));
                    startActivity(intent);

                }

            }
        });

        setupHeader(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = ContactUs01Activity.class.getSimpleName();
        inflater = LayoutInflater.from(this);

        // getExtras is used without a null check, so this activity expects to be started with
        // extras.
        layoutCode = this.getIntent().getExtras().getString("layout_code");
        layoutName = this.getIntent().getExtras().getString("layout_name");

        boldFont = Typeface.createFromAsset(this.getAssets(), MyApplication.getInstance().getFontName() + "-Bold.ttf");
        regularFont = Typeface.createFromAsset(this
                .getAssets(), MyApplication.getInstance().getFontName() + "-Regular.ttf");

        // When the base class sets skipSetup, the activity stops after loading the fonts and
        // neither builds views nor loads data.
        if (skipSetup)
            return;

        initViews();

        Bundle b = getIntent().getExtras();
        // From API version 10, the contact list belongs to a category; below that, the header
        // comes from the layout name and the list loads with code "0".
        if (appConfig.appInfo.apiVersion >= 10) {

            category = b.getParcelable("category");

            if (category == null) {
                setupHeader(b.getString("layout_name"));

                // layout_param is a JSON object with a "category" key. Inside this branch
                // apiVersion is at least 10, so the string code is read. On a JSONException, the
                // placeholder category keeps no code.
                String param = b.getString("layout_param");
                // get category id from param
                category = new Category();
                try {
                    JSONObject json = new JSONObject(param);

                    if (appConfig.appInfo.apiVersion < 6)
                        category.categoryId = json.getInt("category");
                    else
                        category.categoryCode = json.getString("category");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setupHeader(category.name);
            }

            // a category without a name has to be loaded first
            if (category != null && (category.name == null || category.name.equals("")) && appConfig.appInfo.apiVersion >= 8) {

                // call api to get category details
                this.loadCategory();
                return;
            }

            if (category == null) {
                this.finish();
                return;
            }
        }

        else
            setupHeader(layoutName);

        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks the category screen only when a named category is known; before API version 10,
        // it tracks the layout name instead.
        if (appConfig.appInfo.apiVersion >= 10) {
            if (category != null && category.name != null && !category.name.equals(""))
                trackScreen("Contact Us Category - " + category.name);
        } else
            trackScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View view) {

        // "0" is sent for API versions below 10 or when there is no category. If the category has
        // no code, null is sent.
        String categoryCode = "0";
        if(appConfig.appInfo.apiVersion >= 10 && category != null)
            categoryCode = category.categoryCode;

        // The load runs asynchronously. The adapter and error views change only in the callback,
        // so the list stays as it was until a result arrives.
        ContactItem.load(this, categoryCode,tag,new ContactItem.ContactListCallback() {
            @Override
            public void onResult(List<ContactItem> items, ApiError error) {
                if (error == null)
                {
                    hideNetworkError();
                    contacts = items;
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // The configured network error code shows the network-failure view; any other
                    // error shows a plain error message.
                    if (error.code.equals(appConfig.networkErrorCode))
                        showNetworkError(error.message);
                    else
                        showError(error.message);
                }

            }
        });
    }

}
