package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult

/**
 * Pairs a sticker recognition result with the source file name it came from.
 */
data class AutoRecognizeStickerHit(
  val sourceFileName: String,
  val result: CupStickerRecognitionResult,
)
