/*
 * Drives photos through the chat as a user would. Photos makes real PNG files, walks the image
 * picker and cropper activities by handing each started activity's result back to its host, and
 * uploads and downloads images through the stub backend's presigned and public URLs. BBCPhotoTest
 * sends a picked photo as an image message, then opens a received image in BBCPreviewActivity,
 * first from Picasso's disk cache and then from the network. It also checks when saving writes a
 * JPEG and reports it. Saves go to the Beatboxer folder under public Pictures, which the saving
 * tests remove again so that each later look at it finds only its own file.
 */
package com.app.beatbox_chatter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.messages.MessagesList
import com.theartofdev.edmodo.cropper.CropImageActivity
import net.alhazmy13.mediapicker.Image.ImagePicker
import net.alhazmy13.mediapicker.Image.ImagePickerActivity
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

/** Choosing a photo as a user does; BBCProfileTest uses it too. */
object Photos {
    /** A real PNG file, as a camera or gallery hands it over. */
    fun file(dir: File, width: Int, height: Int): File {
        // The nano-time name keeps picks made in the same directory apart.
        val file = File(dir, "picked-${System.nanoTime()}.png")
        // A solid colour is enough, since the checks look only at size and format.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The host has started the picker: Gallery, the file picked, then the cropper; both answer the host. */
    fun pickAndCrop(host: Activity, image: File) {
        // The host must already have started the picker; this takes that request and fails if it
        // used another request code.
        val pick = shadowOf(host).nextStartedActivityForResult
        assertEquals(ImagePicker.IMAGE_PICKER_REQUEST_CODE, pick.requestCode)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick.intent).setup().get()
        // Choosing Gallery makes the picker start the gallery for a result, which the next line
        // answers with the file's Uri, as a gallery would.
        click(picker, "Gallery")
        val gallery = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The picker's own result is handed to the host, which answers it by starting the cropper.
        shadowOf(host).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val crop = shadowOf(host).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The cropper's result, as it stands after setup, goes back to the host as the answer to
        // the crop request.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    fun click(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // first throws if no view shows the text.
        found.first().performClick()
    }

    /** Uploads a PNG as the account; returns its public URL. */
    fun upload(account: Account, width: Int, height: Int): String {
        // The backend answers with a presigned URL to PUT the bytes to and the public URL that
        // later serves them.
        val links = Backend.call("POST", "/attachments", JSONObject().put("filename", "photo.png"), account.token).second
            .getJSONObject("attachment")
        val png = RequestBody.create(MediaType.parse("image/png"), file(RuntimeEnvironment.getApplication().cacheDir, width, height).readBytes())
        // The response is closed at once; only the upload itself matters.
        Backend.http.newCall(Request.Builder().url(links.getString("presigned_url")).put(png).build()).execute().close()
        return links.getString("public_url")
    }

    /** The image a URL serves, decoded. */
    fun download(url: String): Bitmap = Backend.http.newCall(Request.Builder().url(url).build()).execute()
        .use { BitmapFactory.decodeStream(it.body()!!.byteStream()) }
}

class BBCPhotoTest : BBCTest() {

    /**
     * Opens the chat screen directly from an intent carrying the chat id and the other person's
     * id.
     */
    private fun openChat(other: Account, chatId: Int) = Robolectric.buildActivity(BCChatActivity::class.java,
        Intent(app, BCChatActivity::class.java).putExtra("chatId", chatId).putExtra("opponentId", other.id)).setup().get()

    @Test
    fun pickedPhotoIsCroppedUploadedAndSentAsImageMessage() {
        val me = Account.create("Snap${System.nanoTime()}")
        val other = Account.create("Look${System.nanoTime()}")
        // Me creates the conversation and other reads its messages, so the check sees what the
        // server holds rather than the app's own copy.
        val chatId = me.conversationWith(other)
        signIn(me)
        val chat = openChat(other, chatId)
        Photos.click(chat, "Photo")
        // A 300 × 200 picture goes through picker and cropper; the chat's Photo action has already
        // started the picker.
        Photos.pickAndCrop(chat, Photos.file(app.cacheDir, 300, 200))

        val messages = { Backend.call("GET", "/conversations/$chatId/messages", token = other.token).second.getJSONArray("messages") }
        waitUntil("image message on the server") { messages().length() == 1 }
        val attachment = messages().getJSONObject(0).getJSONObject("attachment")
        assertEquals("image", attachment.getString("file_type"))
        assertEquals(listOf("image_sent"), FirebaseAnalytics.events.map { it.name })
        // The public URL serves the uploaded file: the cropper's centred square.
        assertEquals(200 to 200, Photos.download(attachment.getString("media_url")).run { width to height })
    }

    @Test
    fun tappedImageOpensPreviewFromCacheOrDownloadAndSavesJpeg() {
        val me = Account.create("Viewer${System.nanoTime()}")
        val other = Account.create("Sender${System.nanoTime()}")
        val chatId = other.conversationWith(me)
        // The other side sends a 120 × 80 photo as an image attachment.
        val attachment = JSONObject().put("media_url", Photos.upload(other, 120, 80)).put("file_type", "image")
        val sent = Backend.call("POST", "/conversations/$chatId/messages", JSONObject().put("attachment", attachment), other.token)
            .second.getJSONObject("message")
        // created_at is read as UTC and written in the device's zone, in the format the preview
        // shows.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val stamp = SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US).format(utc.parse(sent.getString("created_at"))!!)
        signIn(me)
        val chat = openChat(other, chatId)
        // Looked up again on each call, since the list may lay out its first row only later.
        val row = { chat.findViewById<MessagesList>(R.id.messagesList).getChildAt(0) }
        // Picasso has shown the photo in the row, so it is in Picasso's disk cache. Picasso hands its
        // results over after a delay on its own thread, so the clock has to move on.
        waitUntil("photo in the row") {
            // Each poll moves the main looper's clock on by 100 ms, so Picasso's delayed handover
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (row()?.findViewById<ImageView>(R.id.image)?.drawable as? BitmapDrawable)?.bitmap?.width == 400
        }

        // First from the cache, then, once the cache has lost it, downloaded from the image host.
        for (source in listOf("bitmap", "internet")) {
            // With the disk cache gone, the preview has to fetch the image again.
            if (source == "internet") File(app.cacheDir, "picasso-cache").deleteRecursively()
            row().performClick()
            val preview = Robolectric.buildActivity(BBCPreviewActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
            waitUntil("image shown") { preview.findViewById<View>(R.id.placeholder_preview).visibility == View.GONE }
            // The log line names where the image came from in this pass.
            assertTrue(ShadowLog.getLogsForTag("BeatboxerLog").any { it.msg == "set Image from $source" })
            assertEquals(stamp, preview.findViewById<TextView>(R.id.date_stamp).text.toString())

            preview.findViewById<View>(R.id.save_image_button).performClick()
            assertEquals("The image was saved", ShadowToast.getTextOfLatestToast())
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Beatboxer")
            // single requires exactly one file, which the folder's removal at the end of each pass
            // keeps true.
            val saved = folder.listFiles()!!.single()
            // Every JPEG file starts with FF D8, so the saved file is a JPEG even though a PNG was
            // uploaded.
            assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().copyOf(2))
            // The saved image keeps the uploaded width of 120.
            assertEquals(120, BitmapFactory.decodeFile(saved.path).width)
            folder.deleteRecursively()
        }
    }

    @Test
    fun saveWritesOnlyAShownImageAndSaysSavedOnlyWhenWritten() {
        val save = { preview: BBCPreviewActivity -> preview.findViewById<View>(R.id.save_image_button).performClick() }
        val open = { url: String -> Robolectric.buildActivity(BBCPreviewActivity::class.java,
            Intent(app, BBCPreviewActivity::class.java).putExtra("image_URL", url)).setup().get() }
        // An image the host doesn't have: the placeholder stays, and there is nothing to save.
        save(open("${Backend.url}/gone.png"))
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // A file stands where the folder goes: nothing is written, so nothing is said saved or scanned.
        val preview = open(Photos.upload(Account.create(), 120, 80))
        waitUntil("image shown") { preview.findViewById<View>(R.id.placeholder_preview).visibility == View.GONE }
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Beatboxer")
        // The Pictures directory must exist before a file can take the folder's name.
        folder.parentFile!!.mkdirs()
        folder.writeText("")
        try {
            save(preview)
            assertEquals(null, ShadowToast.getTextOfLatestToast())
            // No media scan broadcast is sent for a file that was never written.
            assertEquals(listOf<Intent>(), shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        } finally {
            // Removes the blocking file so later saves can create the folder.
            folder.delete()
        }
    }
}
