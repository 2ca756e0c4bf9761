package com.quaririo.zhengdian.ui.screens

import android.app.Application
import android.content.Context
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cup wall over drinks of three brands: its modes, filters and styles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "+w420dp-h2400dp")
class CupWallScreenTest : CupWallFixture() {
    private fun wall(onVisualStyleChange: ((CupStickerVisualStyle) -> Unit)? = null) = host {
        CupWallScreen(
            entries = entries,
            onBack = {},
            onEntryClick = { opened += it },
            onCodeClick = { codes += it },
            resolvePhoto = repository::resolvePhotoFile,
            onVisualStyleChange = onVisualStyleChange,
        )
    }

    @Test
    fun wallShowsEveryDrinkAndTheMonthFilterLeavesOne() {
        wall()
        val texts = texts()
        listOf("生椰拿铁", "多肉葡萄", "伯牙绝弦", "#012", "#A58", "瑞幸咖啡", "喜茶", "霸王茶姬").forEach {
            assertTrue("$it in $texts", it in texts)
        }
        // Two entries share wall number 12: one number is lit, three drinks count.
        assertTrue(texts.toString(), "已点亮 1 个号码" in texts && "累计 3 张贴纸" in texts)

        topBarButton(3) // the filter button opens the month menu
        click(formatCupYearMonth(lastMonth))
        val filtered = texts()
        assertTrue(filtered.toString(), "伯牙绝弦" in filtered)
        assertFalse(filtered.toString(), "生椰拿铁" in filtered || "多肉葡萄" in filtered)

        click(formatCupYearMonth(lastMonth)) // the capsule clears the month
        assertTrue(texts().containsAll(listOf("生椰拿铁", "多肉葡萄", "伯牙绝弦")))

        click("多肉葡萄")
        assertEquals(listOf("grape"), opened)
    }

    @Test
    fun slotGridOpensACodeWithSeveralEntriesAndAnEntryWithOne() {
        wall()
        topBarButton(2) // mode toggle
        assertTrue(texts().toString(), "编号墙" in texts() && "011" in texts())

        // Collected only: slot 012 and the codes without a wall number are left.
        topBarButton(3)
        click("已点亮")
        val collected = texts()
        assertTrue(collected.toString(), "2 杯" in collected && "其他取餐码" in collected && "A58" in collected)
        assertFalse(collected.toString(), "011" in collected)
        // Slot 012 holds two drinks: its page opens. A58 holds one: the entry opens.
        click("012")
        click("A58")
        assertEquals(listOf("012"), codes)
        assertEquals(listOf("grape"), opened)

        topBarButton(3)
        click("未点亮")
        val unlit = texts()
        // Slot 012 ("2 杯") is gone; the summary still names its latest code.
        assertFalse(unlit.toString(), "2 杯" in unlit || "其他取餐码" in unlit)
        assertTrue(unlit.toString(), "011" in unlit)
    }

    @Test
    fun visualStyleIsSavedAsAPreferenceUnlessTheCallerOwnsIt() {
        wall()
        click("素白纸")
        val prefs = app.getSharedPreferences("zhengdian_prefs", Context.MODE_PRIVATE)
        assertEquals("monoPaper", prefs.getString("cupWallVisualStyle", null))

        prefs.edit().clear().commit()
        val picked = mutableListOf<CupStickerVisualStyle>()
        wall(onVisualStyleChange = { picked += it })
        click("粉彩纸")
        assertEquals(listOf(CupStickerVisualStyle.PASTEL_PAPER), picked)
        assertNull(prefs.getString("cupWallVisualStyle", null))
    }
}
