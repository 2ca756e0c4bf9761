/*
 * Tests the cup wall's pickup-code page and its helpers on the fixture's drinks: latte and jasmine
 * saved with code 012, and grape with A58. The page for 12 must list both 012 drinks, leave grape
 * out, and pass the clicked entry's id to onEntryClick. Direct calls check entriesForCupCode's
 * matching and how the sticker card aspect follows EXIF rotation and clamping. The screen is a
 * tall 420 x 2400 dp window.
 */
package com.quaririo.zhengdian.ui.screens

import android.app.Application
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A pickup code's page (cup_wall/{code}) over drinks of three brands. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "+w420dp-h2400dp")
class CupCodeEntriesScreenTest : CupWallFixture() {
    @Test
    fun codePageListsEveryEntryWithThatCode() {
        host {
            CupCodeEntriesScreen(
                code = "12",
                entries = entries,
                resolvePhoto = repository::resolvePhotoFile,
                onBack = {},
                onEntryClick = { opened += it },
            )
        }
        val texts = texts()
        // "12" and "012" are the same wall number; A58 is another code.
        assertTrue(texts.toString(), "取码 12" in texts && "生椰拿铁" in texts && "伯牙绝弦" in texts)
        assertFalse(texts.toString(), "多肉葡萄" in texts)
        // Clicking a title passes its entry's id to onEntryClick, which records it in opened.
        click("伯牙绝弦")
        assertEquals(listOf("jasmine"), opened)

        // A code without a wall number matches its trimmed text only; a blank code matches nothing.
        assertEquals(listOf("grape"), entriesForCupCode(entries, " A58 ").map { it.entry.id })
        assertEquals(listOf("latte", "jasmine"), entriesForCupCode(entries, "012").map { it.entry.id })
        assertTrue(entriesForCupCode(entries, "").isEmpty())
    }

    @Test
    fun stickerAspectFollowsExifRotationAndIsClamped() {
        // Rotation by 90 degrees swaps 4000 x 3000 to 3000 x 4000, and 3000 / 4000 = 0.75.
        assertEquals(0.75f, computeCupStickerCardAspect(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90), 0.001f)
        // 4000 / 1000 = 4 is clamped down to 1.6.
        assertEquals(1.6f, computeCupStickerCardAspect(4000, 1000), 0.001f)
        // 1000 / 3000, about 0.33, is clamped up to 0.48.
        assertEquals(0.48f, computeCupStickerCardAspect(1000, 3000), 0.001f)
        // An unreadable file falls back to 16 / 19, about 0.842.
        assertEquals(16f / 19f, resolveStickerCardAspect(File(app.filesDir, "missing.jpg")), 0.001f)
    }
}
