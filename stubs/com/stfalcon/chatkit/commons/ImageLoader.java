// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads a picture (an avatar or a photo message) into a row's image view. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
