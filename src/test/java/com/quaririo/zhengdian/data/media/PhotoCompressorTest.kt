/*
 * Checks PhotoCompressor.compressPhoto in two cases: a solid-colour JPEG must come out scaled
 * down, and bytes that are not an image must pass through. Setting inJustDecodeBounds reads only
 * the output's header, which gives its width and height without decoding the pixels.
 */
package com.quaririo.zhengdian.data.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCompressorTest {

    private fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    fun largePhotoIsScaledToTheLongEdgeLimitAndGarbageIsKept() {
        // A 3000 by 1000 photo with a 1200 limit scales by 0.4 to 1200 by 400, which keeps the 3:1
        // aspect.
        val out = PhotoCompressor.compressPhoto(jpeg(3000, 1000), maxPixel = 1200)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(out, 0, out.size, bounds)
        assertEquals(1200, bounds.outWidth)
        assertEquals(400, bounds.outHeight)

        val garbage = byteArrayOf(1, 2, 3)
        // assertSame checks identity, so undecodable input must come back as the very same array,
        // not a copy.
        assertSame(garbage, PhotoCompressor.compressPhoto(garbage))
    }
}
