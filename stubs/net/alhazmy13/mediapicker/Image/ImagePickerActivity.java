// Stand-in for the picker activity of net.alhazmy13.mediapicker (MediaPicker library): no registry serves
// that library. It offers camera or gallery through the system's own intents, then scales the picked image,
// writes it in the asked format into the app's cache directory and returns the paths under EXTRA_IMAGE_PATH.
package net.alhazmy13.mediapicker.Image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the mode, size, format and flags from the launching intent, then either shows Camera and
 * Gallery buttons or starts the one source at once. Each picked or shot image is decoded, turned
 * upright, scaled to fit and written to the cache directory before the paths go back. Any media
 * entry made for the camera is deleted once the result arrives. When nothing is returned, only a
 * single-source picker ends cancelled, while the two-button screen stays open for another try.
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
    private static final String STATE_CAMERA_URI = "cameraUri";
    private ImagePicker.Mode mode;
    private ImagePicker.ComperesLevel level;
    private ImagePicker.Extension extension;
    private int maxWidth, maxHeight;
    private boolean multiple, debug;
    /** Where the camera app is asked to write the full-size photo; null when no such entry could be made. */
    private Uri cameraUri;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        mode = ImagePicker.Mode.valueOf(orDefault(in.getStringExtra(ImagePicker.EXTRA_MODE), "CAMERA_AND_GALLERY"));
        level = ImagePicker.ComperesLevel.valueOf(orDefault(in.getStringExtra(ImagePicker.EXTRA_COMPRESS), "NONE"));
        extension = ImagePicker.Extension.valueOf(orDefault(in.getStringExtra(ImagePicker.EXTRA_EXTENSION), "PNG"));
        maxWidth = in.getIntExtra(ImagePicker.EXTRA_WIDTH, 0);
        maxHeight = in.getIntExtra(ImagePicker.EXTRA_HEIGHT, 0);
        multiple = in.getBooleanExtra(ImagePicker.EXTRA_MULTIPLE, false);
        debug = in.getBooleanExtra(ImagePicker.EXTRA_DEBUG, false);
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);

        if (mode == ImagePicker.Mode.CAMERA_AND_GALLERY) {
            setTitle("Choose a photo");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            Button camera = new Button(this), gallery = new Button(this);
            camera.setText("Camera");
            camera.setOnClickListener(v -> openCamera());
            gallery.setText("Gallery");
            gallery.setOnClickListener(v -> openGallery());
            layout.addView(camera);
            layout.addView(gallery);
            setContentView(layout);
        } else if (savedInstanceState == null) {
            // A recreated activity is already waiting for the camera or gallery result.
            if (mode == ImagePicker.Mode.CAMERA) openCamera(); else openGallery();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an output Uri the camera returns only a thumbnail, so a media entry is made for the full
        // photo; where that is refused (no media provider, no permission) the thumbnail has to do.
        cameraUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "picker_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            warn("no media entry for the camera: " + e);
        }
        if (cameraUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        launch(intent, REQUEST_CAMERA);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launch(intent, REQUEST_GALLERY);
    }

    private void launch(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            // SecurityException: the camera intent when the app declares CAMERA but it is not granted.
            warn("cannot start " + intent + ": " + e);
            Toast.makeText(this, "No app can do this", Toast.LENGTH_SHORT).show();
            giveUp();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return;
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            List<Bitmap> bitmaps = new ArrayList<>();
            if (requestCode == REQUEST_CAMERA) {
                Bitmap photo = cameraUri == null ? null : decode(cameraUri);
                Object thumbnail = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
                if (photo == null && thumbnail instanceof Bitmap) photo = (Bitmap) thumbnail;
                if (photo != null) bitmaps.add(photo);
            } else if (data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) addDecoded(bitmaps, data.getClipData().getItemAt(i).getUri());
                } else {
                    addDecoded(bitmaps, data.getData());
                }
            }
            for (Bitmap bitmap : bitmaps) {
                String path = write(scale(bitmap), paths.size());
                if (path != null) paths.add(path);
            }
            if (paths.isEmpty()) Toast.makeText(this, "Could not read the image", Toast.LENGTH_SHORT).show();
        }
        forgetCameraEntry();
        if (paths.isEmpty()) {
            giveUp();
            return;
        }
        log("picked " + paths);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_IMAGE_PATH, paths));
        finish();
    }

    /** With the choice on screen the user may try again; otherwise the picker ends cancelled. */
    private void giveUp() {
        if (mode == ImagePicker.Mode.CAMERA_AND_GALLERY) return;
        setResult(RESULT_CANCELED);
        finish();
    }

    private void forgetCameraEntry() {
        if (cameraUri == null) return;
        try {
            getContentResolver().delete(cameraUri, null, null);
        } catch (RuntimeException ignored) { }
        cameraUri = null;
    }

    private void addDecoded(List<Bitmap> bitmaps, Uri uri) {
        Bitmap bitmap = uri == null ? null : decode(uri);
        if (bitmap != null) bitmaps.add(bitmap);
    }

    /** Decodes with the largest power-of-two subsampling that keeps it at least the asked size, turned upright. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
            int sample = 1;
            if (maxWidth > 0 && maxHeight > 0) {
                while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
            if (bitmap == null) return null;
            int degrees = 0;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException | RuntimeException e) {
                log("no orientation for " + uri + ": " + e);
            }
            if (degrees == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException | RuntimeException e) {
            warn("cannot read " + uri + ": " + e);
            return null;
        }
    }

    /** Scales down to fit within the asked width and height, keeping proportions; never scales up. */
    private Bitmap scale(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (w <= maxWidth && h <= maxHeight)) return bitmap;
        float factor = Math.min(maxWidth / (float) w, maxHeight / (float) h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * factor)), Math.max(1, Math.round(h * factor)), true);
    }

    private String write(Bitmap bitmap, int index) {
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + "_" + index + extension.suffix);
        Bitmap.CompressFormat format = extension == ImagePicker.Extension.JPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, level.quality, out)) throw new IOException("compress failed");
            return file.getAbsolutePath();
        } catch (IOException e) {
            warn("cannot write " + file + ": " + e);
            file.delete();
            return null;
        }
    }

    private void log(String message) {
        if (debug) Log.d("ImagePicker", message);
    }

    private static void warn(String message) {
        Log.w("ImagePicker", message);
    }

    private static String orDefault(String value, String fallback) { return value != null ? value : fallback; }
}
