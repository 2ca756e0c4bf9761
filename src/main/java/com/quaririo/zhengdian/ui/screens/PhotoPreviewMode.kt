package com.quaririo.zhengdian.ui.screens

/**
 * Photo preview layout: a single photo or a card.
 */
internal enum class PhotoPreviewMode { SINGLE, CARD }
