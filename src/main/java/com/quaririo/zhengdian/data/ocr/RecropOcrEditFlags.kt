/*
 * Marks fields the user changed by hand, so the merger offers new values for them instead of
 * overwriting.
 */
package com.quaririo.zhengdian.data.ocr

data class RecropOcrEditFlags(
    val editedCode: Boolean,
    val editedBrand: Boolean,
    val editedMode: Boolean,
    val editedSpec: Boolean,
    val editedDrinkName: Boolean,
    val editedStore: Boolean,
)
