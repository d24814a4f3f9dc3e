// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.commons.models;

/** A message that may carry content other than text; the list picks its row through the holders' checkers. */
public interface MessageContentType extends IMessage {

    /** A message shown as a photo row when its image URL is not null. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
