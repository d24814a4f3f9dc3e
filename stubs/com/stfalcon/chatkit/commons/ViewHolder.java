// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.commons;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of the messages list: a message or a date header. */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);
}
