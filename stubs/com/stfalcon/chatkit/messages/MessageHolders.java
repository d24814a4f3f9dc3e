// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which holder class and layout draw each kind of row. A view type is positive for incoming
 * messages and negative for outgoing ones.
 */
public class MessageHolders {

    private static final int VIEW_TYPE_DATE_HEADER = 130;
    private static final int VIEW_TYPE_TEXT = 131;
    private static final int VIEW_TYPE_IMAGE = 132;
    /** Content types are bytes; offset so they can't collide with the fixed types above. */
    private static final int VIEW_TYPE_CONTENT_BASE = 1000;

    /**
     * All five configs start with no holder class and layout 0, so createViewHolder throws for any
     * row kind whose holder was never set; ChatKit instead gives each row kind a default holder
     * and layout, so there a setter that takes only a layout is enough.
     */
    private final HolderConfig incomingText = new HolderConfig();
    private final HolderConfig outcomingText = new HolderConfig();
    private final HolderConfig incomingImage = new HolderConfig();
    private final HolderConfig outcomingImage = new HolderConfig();
    private final HolderConfig dateHeader = new HolderConfig();
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        incomingText.holder = holder;
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingText.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        outcomingText.holder = holder;
        outcomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImage.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        incomingImage.holder = holder;
        incomingImage.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        outcomingImage.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends BaseMessageViewHolder<?>> holder, int layout) {
        outcomingImage.holder = holder;
        outcomingImage.layout = layout;
        return this;
    }

    public MessageHolders setDateHeaderLayout(int layout) {
        dateHeader.layout = layout;
        return this;
    }

    public MessageHolders setDateHeaderHolder(Class<? extends ViewHolder<Date>> holder) {
        dateHeader.holder = holder;
        return this;
    }

    /**
     * A message is drawn with these holders when the checker says it has content of this type;
     * types are tried in the order registered, before the image and text rows.
     */
    public MessageHolders registerContentType(byte type,
                                              Class<? extends BaseMessageViewHolder<?>> incomingHolder,
                                              Object incomingPayload,
                                              int incomingLayout,
                                              Class<? extends BaseMessageViewHolder<?>> outcomingHolder,
                                              Object outcomingPayload,
                                              int outcomingLayout,
                                              ContentChecker<IMessage> contentChecker) {
        ContentTypeConfig config = new ContentTypeConfig(type, contentChecker);
        config.incoming.holder = incomingHolder;
        config.incoming.payload = incomingPayload;
        config.incoming.layout = incomingLayout;
        config.outcoming.holder = outcomingHolder;
        config.outcoming.payload = outcomingPayload;
        config.outcoming.layout = outcomingLayout;
        contentTypes.add(config);
        return this;
    }

    int getViewType(Object item, String senderId) {
        if (item instanceof Date) return VIEW_TYPE_DATE_HEADER;

        IMessage message = (IMessage) item;
        boolean outcoming = message.getUser() != null && senderId.equals(message.getUser().getId());
        int viewType = VIEW_TYPE_TEXT;
        ContentTypeConfig content = contentTypeOf(message);
        if (content != null) {
            viewType = VIEW_TYPE_CONTENT_BASE + (content.type & 0xFF);
        } else if (message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            viewType = VIEW_TYPE_IMAGE;
        }
        return outcoming ? -viewType : viewType;
    }

    ViewHolder<?> createViewHolder(ViewGroup parent, int viewType) {
        HolderConfig config = configOf(viewType);
        if (config.holder == null || config.layout == 0) {
            throw new IllegalStateException("No holder or layout set for view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        ViewHolder<?> holder = newHolder(config.holder, view, config.payload);
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder<?>) holder).payload = config.payload;
        }
        return holder;
    }

    private ContentTypeConfig contentTypeOf(IMessage message) {
        for (ContentTypeConfig config : contentTypes) {
            if (config.checker.hasContentFor(message, config.type)) return config;
        }
        return null;
    }

    private HolderConfig configOf(int viewType) {
        boolean outcoming = viewType < 0;
        int type = Math.abs(viewType);
        switch (type) {
            case VIEW_TYPE_DATE_HEADER:
                return dateHeader;
            case VIEW_TYPE_TEXT:
                return outcoming ? outcomingText : incomingText;
            case VIEW_TYPE_IMAGE:
                return outcoming ? outcomingImage : incomingImage;
            default:
                for (ContentTypeConfig config : contentTypes) {
                    if (VIEW_TYPE_CONTENT_BASE + (config.type & 0xFF) == type) {
                        return outcoming ? config.outcoming : config.incoming;
                    }
                }
                throw new IllegalStateException("Unknown view type " + viewType);
        }
    }

    /** Holders take (View, Object payload), or only the View. */
    private static ViewHolder<?> newHolder(Class<? extends ViewHolder<?>> holderClass, View view, Object payload) {
        try {
            try {
                Constructor<? extends ViewHolder<?>> constructor = holderClass.getDeclaredConstructor(View.class, Object.class);
                constructor.setAccessible(true);
                return constructor.newInstance(view, payload);
            } catch (NoSuchMethodException e) {
                Constructor<? extends ViewHolder<?>> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return constructor.newInstance(view);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Creating " + holderClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't create " + holderClass.getName(), e);
        }
    }

    private static class HolderConfig {
        Class<? extends ViewHolder<?>> holder;
        int layout;
        Object payload;
    }

    private static class ContentTypeConfig {
        final byte type;
        final ContentChecker<IMessage> checker;
        final HolderConfig incoming = new HolderConfig();
        final HolderConfig outcoming = new HolderConfig();

        ContentTypeConfig(byte type, ContentChecker<IMessage> checker) {
            this.type = type;
            this.checker = checker;
        }
    }

    /** A message row. The adapter gives it the image loader before each bind. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected Object payload;
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }
    }

    /**
     * These holder bases are abstract and bind nothing, so a subclass must fill in every view in
     * its own onBind; ChatKit's text and image holders bind the message text, time and avatar
     * themselves.
     */
    public abstract static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public abstract static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public abstract static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public abstract static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
