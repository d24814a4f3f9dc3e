// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rows of a conversation, newest first: index 0 is the newest message, drawn at the bottom
 * by MessagesList. Each day's messages are followed by their date header (a java.util.Date),
 * which the reversed list draws above them. Messages whose user id is the sender id are outgoing.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder<?>> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<Wrapper> items = new ArrayList<>();
    private RecyclerView recyclerView;

    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    private OnMessageViewClickListener<MESSAGE> onMessageViewClickListener;
    private OnViewAttached onViewAttachedListener;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** The rows as shown, newest first; the list itself can't be changed through it. */
    public List<Wrapper> getDataset() {
        return Collections.unmodifiableList(items);
    }

    /** Adds a new message at the bottom, after a date header if it starts a new day. */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = items.isEmpty()
                || !isSameDay(((IMessage) items.get(0).item).getCreatedAt(), message.getCreatedAt());
        if (newDay) items.add(0, new Wrapper(message.getCreatedAt()));
        items.add(0, new Wrapper(message));
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    /**
     * Adds older messages above the ones shown. They come newest first, or oldest first when
     * reverse is true.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages.isEmpty()) return;
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) Collections.reverse(older);

        // When the older messages continue the oldest day shown, that day's header moves above them.
        int last = items.size() - 1;
        if (last >= 0 && items.get(last).item instanceof Date
                && isSameDay((Date) items.get(last).item, older.get(0).getCreatedAt())) {
            items.remove(last);
            notifyItemRemoved(last);
        }

        int oldSize = items.size();
        for (int i = 0; i < older.size(); i++) {
            MESSAGE message = older.get(i);
            items.add(new Wrapper(message));
            boolean lastOfDay = i == older.size() - 1
                    || !isSameDay(message.getCreatedAt(), older.get(i + 1).getCreatedAt());
            if (lastOfDay) items.add(new Wrapper(message.getCreatedAt()));
        }
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        onMessageClickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        onMessageLongClickListener = listener;
    }

    public void setOnMessageViewClickListener(OnMessageViewClickListener<MESSAGE> listener) {
        onMessageViewClickListener = listener;
    }

    public void setOnViewAttachedListener(OnViewAttached listener) {
        onViewAttachedListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position).item, senderId);
    }

    @Override
    public ViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ViewHolder<?> holder, int position) {
        Object item = items.get(position).item;
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            ((MessageHolders.BaseMessageViewHolder<?>) holder).imageLoader = imageLoader;
            final MESSAGE message = (MESSAGE) item;
            holder.itemView.setOnClickListener(view -> {
                if (onMessageClickListener != null) onMessageClickListener.onMessageClick(message);
                if (onMessageViewClickListener != null) onMessageViewClickListener.onMessageViewClick(view, message);
            });
            holder.itemView.setOnLongClickListener(view -> {
                if (onMessageLongClickListener == null) return false;
                onMessageLongClickListener.onMessageLongClick(message);
                return true;
            });
        }
        ((ViewHolder<Object>) holder).onBind(item);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder<?> holder) {
        int position = holder.getBindingAdapterPosition();
        if (onViewAttachedListener != null && position != RecyclerView.NO_POSITION) {
            onViewAttachedListener.onAttached(items.get(position).item);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    private static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** One row: a message, or a date header (java.util.Date). */
    public static class Wrapper {
        public final Object item;

        Wrapper(Object item) {
            this.item = item;
        }
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    /** Told the item of each row as it comes on screen. */
    public interface OnViewAttached {
        void onAttached(Object message);
    }
}
