// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The conversation's list. Its layout is reversed, so the adapter's first item, the newest
 * message, is at the bottom.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, true));
    }
}
