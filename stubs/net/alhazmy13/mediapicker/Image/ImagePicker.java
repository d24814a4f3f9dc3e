// Stand-in for net.alhazmy13.mediapicker.Image.ImagePicker (MediaPicker library): no registry serves that
// library, so this holds only the builder calls BCChatFragment and BCProfileFragment make.
package net.alhazmy13.mediapicker.Image;

import android.app.Activity;
import android.content.Intent;

/** Builds the picker; build() starts ImagePickerActivity for result under IMAGE_PICKER_REQUEST_CODE. */
public class ImagePicker {
    public static final int IMAGE_PICKER_REQUEST_CODE = 42141;
    /** ArrayList<String> of the written files' absolute paths. */
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    public enum Mode { CAMERA, GALLERY, CAMERA_AND_GALLERY }
    /** Spelled as the library spells it. The number is the JPEG quality (PNG ignores it). */
    public enum ComperesLevel {
        HARD(20), MEDIUM(50), SOFT(80), NONE(100);
        final int quality;
        ComperesLevel(int quality) { this.quality = quality; }
    }
    /** DEFAULT: the app's cache directory. */
    public enum Directory { DEFAULT }
    public enum Extension {
        PNG(".png"), JPG(".jpg");
        final String suffix;
        Extension(String suffix) { this.suffix = suffix; }
    }

    static final String EXTRA_MODE = "ImagePicker.mode", EXTRA_COMPRESS = "ImagePicker.compress",
            EXTRA_EXTENSION = "ImagePicker.extension", EXTRA_WIDTH = "ImagePicker.width",
            EXTRA_HEIGHT = "ImagePicker.height", EXTRA_MULTIPLE = "ImagePicker.multiple",
            EXTRA_DEBUG = "ImagePicker.debug";

    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, ImagePickerActivity.class);
        }
        public Builder mode(Mode mode) { intent.putExtra(EXTRA_MODE, mode.name()); return this; }
        public Builder compressLevel(ComperesLevel level) { intent.putExtra(EXTRA_COMPRESS, level.name()); return this; }
        /** Only DEFAULT exists, which is the cache directory ImagePickerActivity writes to anyway. */
        public Builder directory(Directory directory) { return this; }
        public Builder extension(Extension extension) { intent.putExtra(EXTRA_EXTENSION, extension.name()); return this; }
        /** The largest width and height; bigger images are scaled down keeping their proportions. */
        public Builder scale(int width, int height) { intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height); return this; }
        public Builder allowMultipleImages(boolean allow) { intent.putExtra(EXTRA_MULTIPLE, allow); return this; }
        public Builder enableDebuggingMode(boolean debug) { intent.putExtra(EXTRA_DEBUG, debug); return this; }
        public void build() { activity.startActivityForResult(intent, IMAGE_PICKER_REQUEST_CODE); }
    }
}
