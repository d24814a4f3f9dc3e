/*
 * Shows one chat image full screen and zoomable with its message date, and saves it as a JPEG in
 * the public Pictures folder. onCreate binds the views, then showPreview takes the bitmap from the
 * cache by URL or downloads it on a background AsyncTask. Both paths hide the placeholder and fill
 * bitmapToSave with a mutable copy. The save button writes bitmapToSave only once it is set and
 * storage access is available. When access has to be requested, onRequestPermissionsResult repeats
 * the save after a grant, and each successful save ends with a toast and a media-scan broadcast.
 */
package com.app.beatbox_chatter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.utils.BBCStorageUtils
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Calendar

class BBCPreviewActivity : AppCompatActivity() {

    private lateinit var preview: SubsamplingScaleImageView
    private lateinit var placeholderPreview: ImageView
    private lateinit var dateStamp: BCCustomFontTextView
    private lateinit var saveButton: ImageView

    /**
     * Stays uninitialized until a cached or downloaded image is shown, so every save path checks
     * isInitialized first.
     */
    lateinit var bitmapToSave: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        supportActionBar?.hide()

        // initViews must run before showPreview because showPreview uses the lateinit view fields,
        // and reading one unset would throw UninitializedPropertyAccessException.
        initViews()
        showPreview()
        initListeners()
    }

    private fun initListeners() {
        // Until an image is shown there is nothing to save; without storage access the save
        // goes on once it is granted.
        saveButton.setOnClickListener {
            if (::bitmapToSave.isInitialized && isStoragePermissionGranted()) {
                saveImage(bitmapToSave)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun initViews() {
        saveButton = findViewById(R.id.save_image_button)
        dateStamp = findViewById(R.id.date_stamp)
        placeholderPreview = findViewById(R.id.placeholder_preview)
        preview = findViewById(R.id.imageView)
    }

    private fun showPreview() {

        dateStamp.text = intent.getStringExtra("message_date")

        val imageUrl = intent.getStringExtra("image_URL")
        // With no "image_URL" extra, the download branch runs with null. Building the URL then
        // throws inside doInBackground, the exception is caught, and the placeholder stays
        // visible.
        val bitmapFromCache = if (imageUrl != null) {
            BBCStorageUtils
                .getBitmapFromCache(applicationContext, imageUrl)
        } else {
            null
        }

        if (bitmapFromCache != null) {
            // The second argument makes the copy mutable. The displayed bitmap and the saved one
            // are separate objects.
            bitmapToSave = bitmapFromCache.copy(bitmapFromCache.config, true)
            placeholderPreview.visibility = View.GONE
            preview.setImage(ImageSource.bitmap(bitmapFromCache))
            Log.i("BeatboxerLog", "set Image from bitmap")
        } else {
            Log.i("BeatboxerLog", "set Image from internet")
            DownloadImageFromInternet(preview, placeholderPreview)
                .execute(intent.getStringExtra("image_URL"))
        }
    }

    /**
     * It is an inner class so that onPostExecute can assign the activity's bitmapToSave on the
     * main thread after the background download.
     */
    private inner class DownloadImageFromInternet(
        imageView: SubsamplingScaleImageView,
        placeholder: ImageView
    ) : AsyncTask<String, Void, Bitmap?>() {

        var preview: SubsamplingScaleImageView? = imageView
        var placeholderPreview: ImageView? = placeholder

        override fun doInBackground(vararg imageURL: String?): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                // use closes the stream even on failure. decodeStream returns null for data it
                // cannot decode, which ends up the same as a failed download.
                bitmap = URL(imageURL[0]).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // A null result leaves the placeholder visible and bitmapToSave unset, so the save
            // button stays inert.
            if (result != null) {
                bitmapToSave = result.copy(result.config, true)

                placeholderPreview?.visibility = View.GONE
                preview?.setImage(ImageSource.bitmap(result))
            }
        }
    }

    private fun saveImage(finalBitmap: Bitmap): String? {

        // Date.toString has one-second resolution. Two saves within the same second get the same
        // name, and FileOutputStream overwrites the earlier file.
        val timeStamp: String = Calendar.getInstance().time.toString()
        val imageFileName = "JPEG_$timeStamp.jpg"

        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File("$root/Beatboxer")
        var savedImagePath: String? = null

        // The Beatboxer subfolder is created on first save. If it cannot be created, the method
        // returns null with no toast.
        if ((!myDir.exists()) && !myDir.mkdirs()) {
            return null
        }

        val imageFile = File(myDir, imageFileName)

        savedImagePath = imageFile.absolutePath
        try {
            val outStream = FileOutputStream(imageFile)
            // Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so any
            // transparency is dropped.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            outStream.close()
        } catch (e: Exception) {
            // Nothing was written: no toast and no gallery scan, as when the folder is missing.
            e.printStackTrace()
            return null
        }

        Toast.makeText(applicationContext, "The image was saved", Toast.LENGTH_SHORT).show()
        // The non-null assertion holds because the path was assigned before the write.
        galleryAddPic(savedImagePath!!)
        return savedImagePath
    }

    private fun galleryAddPic(imagePath: String) {
        // The scan broadcast asks the media scanner to index the new file so that gallery apps can
        // list it.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(imagePath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        sendBroadcast(mediaScanIntent)
    }


    /**
     * On Android 6 to 10, returns true only when write access is already held. Otherwise it
     * requests both storage permissions and returns false, and the answer arrives in
     * onRequestPermissionsResult. From Android 11 an app writes its own images to Pictures
     * without this access (and from Android 13 it is never granted), so there it returns true.
     */
    private fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val permissionsStorage = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // Both storage permissions are requested, but only write access decides whether saving
            // can go ahead now.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                ActivityCompat.requestPermissions(this, permissionsStorage, STORAGE_PERMISSION_REQUEST_CODE)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation and not needed from sdk 30
            Log.i("BeatboxerLog", "Permission is granted")
            true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE because
            // that comes first in the requested array.
            if (grantResults.size > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED
            ) {
                Log.i("BeatboxerLog", "Permission is granted. Continue the action or workflow in your app.")
                if (::bitmapToSave.isInitialized) {
                    saveImage(bitmapToSave)
                }
            } else {
                Log.i("BeatboxerLog", """Explain to the user that the feature is unavailable because
 the features requires a permission that the user has denied.
 At the same time, respect the user's decision. Don't link to
  system settings in an effort to convince the user to change their decision.""")
            }
        }
    }

    companion object {
        /**
         * This code ties the request made in isStoragePermissionGranted to its answer in
         * onRequestPermissionsResult, and other request codes are ignored there.
         */
        private const val STORAGE_PERMISSION_REQUEST_CODE = 3
    }
}
