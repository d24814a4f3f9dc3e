// Stand-in for the crop activity of com.theartofdev.edmodo.cropper (Android-Image-Cropper library): no
// registry serves that library. It crops without asking: the centred square of the image, written as a JPEG
// into the app's cache directory, its file Uri returned with RESULT_OK (RESULT_CANCELED if it can't be read).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    /** Longest side decoded; larger images are subsampled first. */
    private static final int MAX_SIDE = 4096;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri result = source == null ? null : crop(source);
        if (result == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().setData(result).putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }

    private Uri crop(Uri source) {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(source)) { BitmapFactory.decodeStream(in, null, options); }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
            if (bitmap == null) throw new IOException("not an image");
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!square.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("compress failed");
            }
            return Uri.fromFile(file);
        } catch (IOException | RuntimeException e) {
            Log.w("CropImage", "cannot crop " + source + ": " + e);
            file.delete();
            return null;
        }
    }
}
