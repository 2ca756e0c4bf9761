package com.quaririo.zhengdian.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Reading a cup sticker's OCR lines: brand, pickup mode and the wall number of the code. */
class PickupCodeTest {
    @Test
    fun luckinPickupStickerStopsAtTheFooter() {
        val lines = listOf("luckin coffee 瑞幸咖啡", "生椰拿铁", "大杯/少冰", "到店自取", "产品身份标识 LK-2481", "骑手配送")
        assertEquals(PickupBrand.LUCKIN, PickupCode.brand(lines))
        // The footer and what follows it are left out of the mode search.
        assertEquals(PickupMode.PICKUP, PickupCode.mode(lines))
        assertEquals(lines.take(4), PickupCode.coreTexts(lines))
    }

    @Test
    fun brandFromSignatureDrinkAndDeliveryFromTheFooter() {
        // No brand name on the sticker: the signature drink gives it away, case-folded.
        assertEquals(PickupBrand.LUCKIN, PickupCode.brand(listOf("橙C美式", "冰 / 少甜")))
        assertEquals(PickupBrand.NAYUKI, PickupCode.brand(listOf("霸气杨梅", "常温")))
        // A delivery hint below the footer still counts when the core names no mode.
        val nayuki = listOf("霸气杨梅", "备注：请提前电话联系")
        assertEquals(PickupMode.DELIVERY, PickupCode.mode(nayuki))
        assertEquals(PickupMode.DELIVERY, PickupCode.mode(listOf("HEYTEA 喜茶", "多肉葡萄", "美团外卖")))
        assertEquals(PickupMode.DINE_IN, PickupCode.mode(listOf("古茗", "堂食 A08")))
    }

    @Test
    fun detectPrefersExactRawValuesAndSkipsOther() {
        assertEquals(PickupBrand.HEYTEA, PickupBrand.detect("瑞幸咖啡", "heytea"))
        assertEquals(PickupBrand.COTTI, PickupBrand.detect("other", "庫迪咖啡 南京西路店"))
        assertNull(PickupBrand.detect("other", null, "  "))
    }

    @Test
    fun wallNumbersAndNormalizedCodes() {
        assertEquals(7, PickupCode.wallNumber("007"))
        assertEquals(100, PickupCode.wallNumber("100"))
        assertNull(PickupCode.wallNumber("A12"))
        assertNull(PickupCode.wallNumber("1234"))
        assertEquals("A12", PickupCode.normalize(" a 12 "))
        assertEquals("#12", CollectionPosterLogic.formatCupDisplayCode(" 12 "))
        assertEquals("A12", CollectionPosterLogic.formatCupDisplayCode("#A12"))
    }

    @Test
    fun malformedTextGivesNothing() {
        val junk = listOf("￥12.50", "2025-03-01 12:30", "谢谢惠顾")
        assertNull(PickupCode.brand(junk))
        assertNull(PickupCode.mode(junk))
        assertNull(PickupCode.normalize("   "))
        assertNull(PickupCode.parse(emptyList()))
    }
}
