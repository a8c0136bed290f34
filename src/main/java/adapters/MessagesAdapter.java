package adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messages of the chat with the driver: the client's own on the right, the driver's on the left.
 * A message whose text is the app's coordinates format ("###{"coords":[lat,lon]}###") is shown as
 * a location and opens it on the map when clicked. Message times are "date time" strings; the
 * date part heads each day's group (see MessagesHeaderDecoration).
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        // A message was shown on screen
        void onMessageRead(long messageId);

        // A location message was clicked; the id of the message is passed
        void onLocationMessageClick(long time);

        void onMessageCountChanged(int count);
    }

    private static final int TYPE_OWN = 0;
    private static final int TYPE_OTHER = 1;

    private static final Pattern COORDINATES_MESSAGE = Pattern.compile(
            "^###\\{\"coords\":\\[\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*]}###$");

    private final Context context;
    private Listener listener;
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;

    // The list as set, to change and set back
    private List<ChatMessage> items;
    // The messages shown, in adapter positions
    private final List<ChatMessage> shown = new ArrayList<>();

    public MessagesAdapter(Context context) {
        this.context = context;
    }

    public void setMessageListener(Listener listener) {
        this.listener = listener;
    }

    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
        notifyDataSetChanged();
    }

    /**
     * Keeps a copy of the messages; null messages are not shown. Does not call
     * notifyDataSetChanged.
     */
    public void setItems(List<ChatMessage> messages) {
        int oldCount = shown.size();
        items = messages != null ? new ArrayList<>(messages) : null;
        shown.clear();
        if (items != null) {
            for (ChatMessage message : items) {
                if (message != null) {
                    shown.add(message);
                }
            }
        }
        if (listener != null && oldCount != shown.size()) {
            listener.onMessageCountChanged(shown.size());
        }
    }

    /**
     * With onlyShown, a copy of the messages shown, in adapter positions (null before any list is
     * set); else the list as set, which the caller may change and set back.
     */
    public List<ChatMessage> getItems(boolean onlyShown) {
        if (items == null) {
            return null;
        }
        return onlyShown ? new ArrayList<>(shown) : items;
    }

    public ChatMessage getFirstMessage() {
        return shown.isEmpty() ? null : shown.get(0);
    }

    public ChatMessage getLastMessage() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * The text to show: "lat, lon" for a location message, else the message text.
     */
    public String getMessageText(ChatMessage message) {
        if (message == null || message.getText() == null) {
            return null;
        }
        Matcher matcher = COORDINATES_MESSAGE.matcher(message.getText().trim());
        if (matcher.matches()) {
            return matcher.group(1) + ", " + matcher.group(2);
        }
        return message.getText();
    }

    public boolean isLocationMessage(ChatMessage message) {
        return message != null && message.getText() != null
                && COORDINATES_MESSAGE.matcher(message.getText().trim()).matches();
    }

    /**
     * The date of the message at the position, or null when its time carries none.
     */
    public String getHeaderText(int position) {
        if (position < 0 || position >= shown.size()) {
            return null;
        }
        return datePart(shown.get(position).getTime());
    }

    /**
     * True for the first message of a day.
     */
    public boolean hasHeader(int position) {
        String header = getHeaderText(position);
        if (header == null) {
            return false;
        }
        return position == 0 || !header.equals(getHeaderText(position - 1));
    }

    /**
     * The backend's plain form yyyyMMddHHmmss as "yyyy-MM-dd HH:mm:ss"; other forms as they are.
     */
    private static String readable(String time) {
        String trimmed = time.trim();
        if (trimmed.matches("\\d{14}")) {
            return trimmed.substring(0, 4) + "-" + trimmed.substring(4, 6) + "-" + trimmed.substring(6, 8) + " "
                    + trimmed.substring(8, 10) + ":" + trimmed.substring(10, 12) + ":" + trimmed.substring(12);
        }
        return trimmed;
    }

    private static String datePart(String time) {
        if (time == null) {
            return null;
        }
        String trimmed = readable(time);
        int split = indexOfSplit(trimmed);
        return split > 0 ? trimmed.substring(0, split) : null;
    }

    private static String timePart(String time) {
        if (time == null) {
            return null;
        }
        String trimmed = readable(time);
        int split = indexOfSplit(trimmed);
        String clock = split > 0 ? trimmed.substring(split + 1).trim() : trimmed;
        // Hours and minutes only
        if (clock.matches("\\d{1,2}:\\d{2}(:\\d{2}.*)?")) {
            return clock.substring(0, clock.indexOf(':') + 3);
        }
        return clock;
    }

    private static int indexOfSplit(String time) {
        int space = time.indexOf(' ');
        int t = time.indexOf('T');
        if (space > 0) {
            return space;
        }
        return t;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public int getItemViewType(int position) {
        return shown.get(position).getSenderType() == ChatMessage.SenderType.CLIENT
                ? TYPE_OWN : TYPE_OTHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_message, parent, false);
        return new MessageViewHolder(view, viewType == TYPE_OWN);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = shown.get(position);
        ((MessageViewHolder) holder).bind(message);

        if (listener != null) {
            listener.onMessageRead(message.getId());
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        private final boolean own;
        private final LinearLayout bubble;
        private final TextView text;
        private final TextView time;
        private final ImageView status;

        MessageViewHolder(View itemView, boolean own) {
            super(itemView);
            this.own = own;
            bubble = itemView.findViewById(R.id.chat_message_bubble);
            text = itemView.findViewById(R.id.chat_message_text);
            time = itemView.findViewById(R.id.chat_message_time);
            status = itemView.findViewById(R.id.chat_message_status);

            ((LinearLayout) itemView).setGravity(own ? Gravity.END : Gravity.START);
            bubble.setBackgroundResource(own ? R.drawable.bg_chat_message_own
                    : R.drawable.bg_chat_message_other);
        }

        void bind(ChatMessage message) {
            if (isLocationMessage(message)) {
                text.setText(context.getString(R.string.chat_location_message,
                        getMessageText(message)));
                bubble.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onLocationMessageClick(message.getId());
                    }
                });
            } else {
                text.setText(getMessageText(message));
                bubble.setOnClickListener(null);
                bubble.setClickable(false);
            }

            time.setText(timePart(message.getTime()));

            // Delivery status of own messages, while the order goes on
            if (own && workMode == ChatView.WorkMode.STATE) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(message.getStatus() == ChatMessage.Status.SENDING
                        ? R.drawable.ic_message_sending : R.drawable.ic_message_sent);
            } else {
                status.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Space between messages and at the sides of the list.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int vertical;
        private final int horizontal;

        public SpacingItemDecoration(int vertical, int horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.set(horizontal, position == 0 ? vertical : 0, horizontal, vertical);
        }
    }

    /**
     * Gaps of a vertical list, in pixels: the first before the first row and after the last,
     * the second between neighbouring rows.
     */
    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int edge;
        private final int between;

        public ItemSpacingDecoration(int edge, int between) {
            this.edge = edge;
            this.between = between;
        }

        @Override
        public void getItemOffsets(android.graphics.Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
            outRect.set(0, position == 0 ? edge : between, 0, position == count - 1 ? edge : 0);
        }
    }
}
