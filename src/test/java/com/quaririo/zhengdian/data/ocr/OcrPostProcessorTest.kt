package com.quaririo.zhengdian.data.ocr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The decoding rules between the OCR models' outputs and the text lines. */
class OcrPostProcessorTest {
    private val dict = OcrPostProcessor.buildDictionary(listOf("A", "1", "2", "喜"))

    @Test
    fun ctcCollapsesRepeatsButKeepsThoseSplitByABlank() {
        // Classes: 0 blank, 1 "A", 2 "1", 3 "2", 4 "喜", 5 space.
        val indices = intArrayOf(1, 1, 0, 2, 3, 0, 3, 5, 4)
        val probs = FloatArray(indices.size) { 0.9f }
        assertEquals("A122 喜" to 0.9f, OcrPostProcessor.decodeCtcGreedy(indices, probs, indices.size, dict))
        // Unsure readings are dropped.
        assertNull(OcrPostProcessor.decodeCtcGreedy(indices, FloatArray(indices.size) { 0.3f }, indices.size, dict))
    }

    @Test
    fun detectionInputKeepsTheAspectInMultiplesOf32() {
        assertEquals(960 to 544, OcrPostProcessor.computeDetResize(1920, 1080, 960))
        assertEquals(320 to 224, OcrPostProcessor.computeDetResize(320, 220, 960))
    }
}
