/*
 * Defines three entry display styles, each with a raw key and a label resource.
 */
package com.quaririo.zhengdian.domain

import androidx.annotation.StringRes
import com.quaririo.zhengdian.R

enum class EntryDisplayStyle(
    val rawValue: String,
    @StringRes val labelRes: Int,
) {
    COVER("cover", R.string.style_cover),
    GRID("grid", R.string.style_grid),
    STACK("stack", R.string.style_stack);

    companion object {
        /**
         * This matches literal strings rather than rawValue. Both null and any unknown key fall
         * through to COVER, just as "cover" does.
         */
        fun fromRaw(raw: String?): EntryDisplayStyle =
            when (raw) {
                "grid" -> GRID
                "stack" -> STACK
                else -> COVER
            }
    }
}
