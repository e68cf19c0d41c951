/*
 * Renders chat messages through the adapter in a real recycler view and checks each row's layout,
 * text, image source and time line. The messages are built with one fixed time, and the default
 * zone is UTC during each test, so the formatted times are the same on every machine. In these
 * tests, type 1 is text, 2 is an image and 3 is a location. Direction 1 places the message on the
 * right and 2 on the left. Source 0 marks a message not yet on the server. All taps and long
 * presses go to one listener that records the message it receives.
 */
package com.garronia.module.chat.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garronia.app647618d7e37a630057750b138c3c65bac48b56c3.R;
import com.garronia.cart.ChatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

    /** 2026-03-05 14:07 UTC */
    private static final long TIME = 1772719620000L;

    /**
     * The zone in force before the test, kept so tear-down can restore it for the other tests.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final List<ChatMessage> actions = new ArrayList<>();
    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The expected times assume UTC, and the zone is read when the rows format the time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static ChatMessage message(int type, int direction, int source, String text) {
        ChatMessage message = new ChatMessage();
        message.type = type;
        message.direction = direction;
        message.source = source;
        message.text = text;
        message.time = TIME;
        return message;
    }

    /**
     * Each call builds a new list, so a test sees only the messages passed here.
     */
    private void show(ChatMessage... messages) {
        list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new ChatAdapter(screen, Arrays.asList(messages), new ChatAdapter.MessageActionListener() {
            @Override
            public void onLocationClick(ChatMessage message) {
                actions.add(message);
            }

            @Override
            public void onImageClick(ChatMessage message) {
                actions.add(message);
            }

            @Override
            public void onMessageLongPress(ChatMessage message) {
                actions.add(message);
            }
        }));
        screen.setContentView(list);
        // An exact 1080 by 10000 measure and layout make the recycler bind every row. Otherwise
        // row lookups for positions that were never laid out would return no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
    }

    private View row(int position) {
        // This lookup throws on a position that was not bound, which shows up as a test error.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String time(int position) {
        return ((TextView) row(position).findViewById(R.id.lblDateTime)).getText().toString();
    }

    private static boolean onRight(View row) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.findViewById(R.id.message).getLayoutParams();
        // A right-aligned bubble carries a non-zero ALIGN_PARENT_RIGHT rule; a left-aligned one
        // has no such rule.
        return params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }

    @Test
    public void messagesShowByTypeOnTheirSide() {
        ChatMessage text = message(1, 1, 1, "See <a href=\"https://example.com/a\">this</a>");
        ChatMessage image = message(2, 2, 1, null);
        image.remoteUrl = "https://example.com/photo.png";
        image.width = 400;
        image.height = 200;
        ChatMessage location = message(3, 2, 1, "1 Main Street");
        show(text, image, location);

        assertTrue(onRight(row(0)));
        TextView textView = row(0).findViewById(R.id.message);
        // The HTML in the text is rendered, so only the link's words remain visible, and the link
        // becomes a clickable span.
        assertEquals("See this", textView.getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.image).getVisibility());
        Spanned spanned = (Spanned) textView.getText();
        // Clicking the span must start a VIEW intent for the link's address.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(textView);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/a", link.getData().toString());

        assertFalse(onRight(row(1)));
        SimpleDraweeView imageView = row(1).findViewById(R.id.image);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.message).getVisibility());
        assertTrue(imageView.getController().toString().contains("https://example.com/photo.png"));
        // A 400 by 200 image is shown at half its width in height, so the view keeps the image's
        // aspect ratio.
        assertEquals(imageView.getLayoutParams().width / 2, imageView.getLayoutParams().height);

        assertEquals(View.VISIBLE, row(2).findViewById(R.id.viewLocation).getVisibility());
        assertEquals("1 Main Street", ((TextView) row(2).findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void timeLineShowsTheDateReadOrTheSendingState() {
        ChatMessage readOutgoing = message(1, 1, 1, "a");
        readOutgoing.readCount = 1;
        ChatMessage readIncoming = message(1, 2, 1, "b");
        readIncoming.readCount = 1;
        ChatMessage deleting = message(1, 1, 1, "c");
        deleting.deleting = true;
        ChatMessage sending = message(1, 1, 0, "d");
        ChatMessage failed = message(1, 1, 0, "e");
        failed.failed = true;
        show(readOutgoing, readIncoming, deleting, sending, failed);

        // Only an outgoing message that has been read gets the Read line above its date and time.
        // The incoming message on the next line was also read but shows only the date and time.
        assertEquals("Read\nMar 05\n14:07", time(0));
        assertEquals("Mar 05\n14:07", time(1));
        // While deleting, sending or failed, the time line shows that state instead of the date.
        // Sending is gray and failed is red.
        assertEquals("Deleting...", time(2));
        assertEquals("Sending...", time(3));
        assertEquals(Color.GRAY, ((TextView) row(3).findViewById(R.id.lblDateTime)).getCurrentTextColor());
        assertEquals("Failed", time(4));
        assertEquals(Color.RED, ((TextView) row(4).findViewById(R.id.lblDateTime)).getCurrentTextColor());
    }

    @Test
    public void imageNotYetOnTheServerShowsItsLocalFile() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        ChatMessage local = message(2, 1, 0, null);
        local.localPath = file.getPath();
        local.width = 100;
        local.height = 100;
        show(local);
        SimpleDraweeView imageView = row(0).findViewById(R.id.image);
        // With no remote address, the image view loads the local file, and a 100 by 100 image
        // comes out square.
        assertTrue(imageView.getController().toString().contains(file.getPath()));
        assertEquals(imageView.getLayoutParams().width, imageView.getLayoutParams().height);
        file.delete();
    }

    @Test
    public void tapsAndLongPressesHandTheMessageToTheListener() {
        ChatMessage text = message(1, 2, 1, "hello");
        ChatMessage image = message(2, 2, 1, null);
        image.remoteUrl = "https://example.com/photo.png";
        image.width = 10;
        image.height = 20;
        ChatMessage location = message(3, 1, 1, "Harbour");
        show(text, image, location);

        // A long press on a text bubble, a tap on an image and a tap on a location row must each
        // hand over the very message object shown.
        row(0).findViewById(R.id.message).performLongClick();
        row(1).findViewById(R.id.image).performClick();
        row(2).findViewById(R.id.viewLocation).performClick();
        assertEquals(3, actions.size());
        assertSame(text, actions.get(0));
        assertSame(image, actions.get(1));
        assertSame(location, actions.get(2));
    }
}
