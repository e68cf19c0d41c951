/*
 * Renders chat messages in a RecyclerView: each row's layout is picked by the message's direction,
 * and each row shows an image, text or location block by the message's type, with a time/status
 * label placed beside that block. The adapter owns the message list, context, fonts and listener,
 * and each view holder remembers the last message bound to it so that its click and long-press
 * listeners pass that message to the listener. Text messages are parsed as HTML, and each link
 * span is swapped for one that opens the URL through an ACTION_VIEW intent. setMessages only swaps
 * the list, so the RecyclerView shows the change only after a notify call.
 */
package com.garronia.module.chat.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.cart.ChatMessage;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
    /**
     * Read by getItemViewType, getItemCount and onBindViewHolder, and replaced as a whole by
     * setMessages; getItemCount calls size() on it directly, so it must be non-null.
     */
    private List<ChatMessage> messages;
    private Context context;
    private Typeface regularFont;
    private Typeface boldFont;
    /**
     * Receives the holder's current message on location taps, image taps and long presses.
     */
    private MessageActionListener listener;

    /**
     * Declared as an inner, non-static class so that it can use the adapter's context, boldFont
     * and listener.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder
    {
        private SimpleDraweeView image;
        private TextView messageText;
        private TextView timeText;
        /**
         * The listeners read this field when the click happens, not when they are created, so a
         * recycled holder reports the message it currently shows.
         */
        private ChatMessage message;
        private View locationView;
        private TextView addressText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            locationView = itemView.findViewById(R.id.viewLocation);
            messageText = itemView.findViewById(R.id.message);
            timeText = itemView.findViewById(R.id.lblDateTime);
            addressText = itemView.findViewById(R.id.address);
            timeText.setTypeface(boldFont);
        }

        /**
         * Copies the start, end and flags of the URLSpan so the new span covers exactly the same
         * text. Removing the original leaves only the new span on that range, so a tap runs this
         * handler and not the URLSpan's own.
         */
        protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
        {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(span.getURL()));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app handles the link's scheme, so the tap does nothing
                    }
                }
            };
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }

        /**
         * Html.fromHtml uses the mode-taking overload from API 24 and the older single-argument
         * form before that. The parsed text is copied into a mutable builder, each URLSpan in it
         * is replaced, and the result is set on the view.
         */
        protected void setLinkedText(TextView textView, String label)
        {
            Spanned text = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                text = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY);
            }else{
                text = Html.fromHtml(label);
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
            // getSpans returns a separate array, so replacing spans inside the loop does not
            // disturb the iteration.
            URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
            for(URLSpan span : urls) {
                makeLinkClickable(strBuilder, span);
            }
            textView.setText(strBuilder);
            // ClickableSpans get no taps unless the TextView has LinkMovementMethod.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Created once per holder and reused across binds; the message is looked up only when the
         * user taps.
         */
        private View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationClick(message);
            }
        };

        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick(message);
            }
        };

        public void bind(ChatMessage message)
        {
            // The message is stored before the early returns, so the listeners always see the
            // latest argument to bind, null included.
            this.message = message;

            if(messageText == null)
            {
                return;
            }

            if(message == null)
                return;

            // type 2: image, 1: text, 3: location
            if(message.getType() == 2)
            {
                image.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);

                // source 1: already on the server
                if(message.getSource() == 1)
                    image.setImageURI(Uri.parse(this.message.getRemoteUrl()));
                else if(new File(message.getLocalPath()).exists())
                    image.setImageURI(Uri.fromFile(new File(message.getLocalPath())));

                // This condition is the same as width != height. For unequal sides, height =
                // layout width * h / w. For example, a layout width of 300 and a 400x200 image
                // give 300 / 2.0 = 150. A square image makes the height equal to the width.
                if(message.getWidth() > message.getHeight() || message.getHeight() > message.getWidth())
                    image.getLayoutParams().height = (int)(image.getLayoutParams().width / ((float)(message.getWidth()) / (message.getHeight() * 1.0f)));
                else
                    image.getLayoutParams().height = image.getLayoutParams().width;

            }
            else if(message.getType() == 1)
            {
                image.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                setLinkedText(messageText, message.getText());
                messageText.setTypeface(boldFont);
            }
            else if(message.getType() == 3)
            {
                image.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                locationView.setVisibility(View.VISIBLE);
                addressText.setTypeface(boldFont);
                addressText.setText(message.getText());
            }

            // The time label's params are changed in place on every bind. The view type equals the
            // direction, and RecyclerView reuses a holder only for the same view type, so one
            // holder only gets RIGHT_OF rules (incoming) or only LEFT_OF rules (outgoing).
            // Re-adding the same rule with a new anchor replaces the old anchor.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)timeText.getLayoutParams();

            // direction 2: incoming, 1: outgoing
            if(message.getDirection() == 2)
            {
                if(message.getType() == 2)
                {
                    params.addRule(RelativeLayout.RIGHT_OF, image.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());

                }
                else if(message.getType() == 1)
                {
                    params.addRule(RelativeLayout.RIGHT_OF, messageText.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, messageText.getId());
                }
                else if(message.getType() == 3)
                {
                    params.addRule(RelativeLayout.RIGHT_OF, locationView.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, locationView.getId());
                }
            }
            else
            {
                if(message.getType() == 2)
                {
                    params.addRule(RelativeLayout.LEFT_OF, image.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());
                }
                else if(message.getType() == 1)
                {
                    params.addRule(RelativeLayout.LEFT_OF, messageText.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, messageText.getId());

                }
                else if(message.getType() == 3)
                {
                    params.addRule(RelativeLayout.LEFT_OF, locationView.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, locationView.getId());
                }
            }

            // Every branch sets the text colour, so a recycled holder that showed a red "Failed"
            // label does not keep that colour.
            if(message.getSource() == 1)
            {
                timeText.setTextColor(Color.GRAY);
                if(message.isDeleting())
                {
                    timeText.setText("Deleting...");
                }
                else
                {
                    // The English locale keeps the month abbreviation in English. The pattern
                    // gives month and day on the first line and 24-hour time on the second.
                    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                    cal.setTimeInMillis(message.getTime());
                    String date = DateFormat.format("MMM dd\nHH:mm", cal).toString();
                    // The "Read" prefix is added only for outgoing messages (direction 1) that
                    // have a nonzero read count.
                    if(message.getReadCount() == 0 || message.getDirection() != 1)
                        timeText.setText(date);
                    else
                        timeText.setText("Read\n" + date);
                }
            }
            else
            {
                if(message.isFailed())
                {
                    timeText.setText("Failed");
                    timeText.setTextColor(Color.RED);
                }
                else
                {
                    timeText.setTextColor(Color.GRAY);
                    timeText.setText("Sending...");
                }
            }

            // Listeners are set on every bind. Text and image get long-press handling, the image
            // also gets tap handling, and the location block gets tap handling.
            messageText.setOnLongClickListener(longClickListener);
            image.setOnLongClickListener(longClickListener);
            image.setOnClickListener(imageClickListener);
            locationView.setOnClickListener(locationClickListener);
        }

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMessageLongPress(message);
                // Returning false reports the long press as not consumed, so the framework goes on
                // with its default handling.
                return false;
            }
        };
    }

    public interface MessageActionListener
    {
        void onLocationClick(ChatMessage message);
        void onImageClick(ChatMessage message);
        void onMessageLongPress(ChatMessage message);
    }

    public ChatAdapter(Context context, List<ChatMessage> messages, MessageActionListener listener)
    {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
        // Both font files are named by the application's font name plus a suffix. createFromAsset
        // throws when the asset is missing, so a wrong name fails when the adapter is constructed.
        this.regularFont = Typeface.createFromAsset(this.context.getAssets(), MyApplication.getInstance().getFontName() + "-Regular.ttf");
        this.boldFont = Typeface.createFromAsset(this.context.getAssets(), MyApplication.getInstance().getFontName()+ "-Bold.ttf");
    }

    @Override
    public int getItemViewType(int position) {
        // The direction is used as the view type: 1 inflates the right-aligned layout, and any
        // other value inflates the default layout.
        return messages.get(position).getDirection();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        if(viewType == 1)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_right, parent, false);
        }
        else
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message, parent, false);
        }
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        // Skips the bind when the position is past the end of the list, for example after
        // setMessages has put in a shorter list that the RecyclerView was not yet told about.
        if(position >= messages.size())
            return;

        holder.bind(messages.get(position));
    }

    public void setMessages(List<ChatMessage> messages)
    {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
