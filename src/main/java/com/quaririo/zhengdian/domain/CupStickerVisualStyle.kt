/*
 * Defines three sticker styles that can be cycled in turn, each restorable from its raw key.
 */
package com.quaririo.zhengdian.domain

enum class CupStickerVisualStyle(
    val rawValue: String,
) {
    MONO_PAPER("monoPaper"),
    PASTEL_PAPER("pastelPaper"),
    RAW_STICKER("rawSticker");

    /**
     * The styles cycle in a fixed loop: MONO_PAPER, then PASTEL_PAPER, then RAW_STICKER, then back
     * to MONO_PAPER.
     */
    fun next(): CupStickerVisualStyle =
        when (this) {
            MONO_PAPER -> PASTEL_PAPER
            PASTEL_PAPER -> RAW_STICKER
            RAW_STICKER -> MONO_PAPER
        }

    companion object {
        /**
         * A null or unknown key returns the fallback, which is RAW_STICKER unless another is
         * given.
         */
        fun fromRaw(
            raw: String?,
            fallback: CupStickerVisualStyle = RAW_STICKER,
        ): CupStickerVisualStyle =
            entries.firstOrNull { it.rawValue == raw } ?: fallback
    }
}
