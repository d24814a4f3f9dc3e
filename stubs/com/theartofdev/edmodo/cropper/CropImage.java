// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android-Image-Cropper library): no registry serves
// that library, so this holds only what BCChatFragment, BCProfileFragment, BCChatActivity and BCMainActivity call.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE", EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() { }

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    /** The crop's outcome from the result Intent, or null when there is none (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data == null ? null : data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private ActivityBuilder(Uri source) { this.source = source; }

        /** Starts CropImageActivity for result under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).putExtra(EXTRA_SOURCE, source),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        ActivityResult(Uri uri) { this.uri = uri; }
        /** A file Uri of the cropped JPEG. */
        public Uri getUri() { return uri; }
    }
}
