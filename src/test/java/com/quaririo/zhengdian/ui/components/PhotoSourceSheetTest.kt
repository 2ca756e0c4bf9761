/*
 * Checks PhotoSourceSheet's two routes against Robolectric's record of started activities. The
 * camera route must hand the camera a FileProvider Uri for a file in cache/camera. It reports that
 * file's path only on RESULT_OK and deletes the file on cancel. The library route launches the
 * system image picker and passes the returned Uri list on. Results are fed back with
 * receiveResult, and the sheet's visibility is a Compose state that its dismiss callback sets to
 * false.
 */
package com.quaririo.zhengdian.ui.components

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoSourceSheetTest {
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Writes a small red JPEG into the given file, as the camera would.
     */
    private fun writeJpeg(file: File) = file.outputStream().use {
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The camera-cache file behind the content Uri that the capture intent hands the camera. */
    private fun outputFile(intent: Intent): File {
        // The typed getParcelableExtra overload exists from API 33.
        val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // Maps the Uri back to a file by taking its last path segment under cacheDir/camera.
        return File(File(app.cacheDir, "camera"), uri.lastPathSegment!!)
    }

    @Test
    fun sheetOffersCameraAndPickerAndHandsBackWhatWasPicked() {
        var visible by mutableStateOf(true)
        val cameraPaths = mutableListOf<String>()
        var picked: List<Uri>? = null
        val activity = ComposeWindows.host {
            ZhengdianTheme {
                // Arguments in order: visibility, the dismiss callback clearing it, the camera
                // callback collecting paths, and the picker callback storing the list.
                PhotoSourceSheet(visible, { visible = false }, { cameraPaths += it }, { picked = it })
            }
        }
        val takePhoto = app.getString(R.string.action_take_photo)
        val pickLibrary = app.getString(R.string.action_pick_library)
        assertTrue(ComposeWindows.texts().containsAll(listOf(takePhoto, pickLibrary)))

        // Camera: the sheet closes, the camera writes the photo into the file it was handed.
        ComposeWindows.click(takePhoto)
        // The sheet closes as soon as the camera action is clicked, before any result arrives.
        assertFalse(visible)
        // nextStartedActivityForResult takes the latest launch off the shadow's queue, so each
        // click's intent is read once.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val file = outputFile(capture.intent)
        writeJpeg(file)
        // The result intent is empty; the reported path comes from the file the sheet created, not
        // from the returned data.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        ComposeWindows.idle()
        assertEquals(listOf(file.absolutePath), cameraPaths)

        // A cancelled capture hands back nothing and removes what the camera left.
        visible = true
        // The sheet must recompose as visible again before its action can be clicked.
        ComposeWindows.idle()
        ComposeWindows.click(takePhoto)
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        val partial = outputFile(cancelled.intent).also(::writeJpeg)
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        ComposeWindows.idle()
        // Still just the path from the first capture.
        assertEquals(1, cameraPaths.size)
        assertFalse(partial.exists())

        // Picker: the system photo picker for images; its pick comes back as a Uri list.
        visible = true
        ComposeWindows.idle()
        ComposeWindows.click(pickLibrary)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // ACTION_PICK_IMAGES is the platform photo picker action, added in API 33.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        val image = File(app.filesDir, "picked.jpg").also(::writeJpeg)
        assertNull(picked)
        // The result carries one image Uri as its data, and the sheet hands it back as a one-item
        // list.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        ComposeWindows.idle()
        assertEquals(listOf(Uri.fromFile(image)), picked)
    }
}
