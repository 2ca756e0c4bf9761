/*
 * Lists the typefaces poster drawing can choose from: SHIKE, plus sans and mono faces at fixed
 * weights.
 */
package com.quaririo.zhengdian.ui.screens

enum class PosterFontKind {
    SHIKE,
    SANS_REGULAR,
    SANS_MEDIUM,
    SANS_SEMIBOLD,
    SANS_BOLD,
    MONO_MEDIUM,
    MONO_SEMIBOLD,
    MONO_BOLD,
    MONO_HEAVY,
}
