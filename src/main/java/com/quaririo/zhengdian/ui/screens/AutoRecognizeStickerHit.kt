package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult

/**
 * Pairs a sticker recognition result with the source file name it came from.
 */
data class AutoRecognizeStickerHit(
  val sourceFileName: String,
  val result: CupStickerRecognitionResult,
)

/**
 * The first candidate photo that gives a recognised sticker: by auto-extraction where that is
 * available, else (or when it finds nothing) by OCR of the whole photo.
 */
internal suspend fun resolveAutoRecognizeStickerFromPhotos(
  candidates: List<String>,
  cupStickerAutoAvailable: Boolean,
  ocrAvailable: Boolean,
  autoRecognize: suspend (String) -> CupStickerRecognitionResult?,
  recognize: suspend (String) -> CupStickerRecognitionResult?,
): AutoRecognizeStickerHit? {
  for (sourceFile in candidates) {
    val result = (if (cupStickerAutoAvailable) autoRecognize(sourceFile) else null)?.takeIf { it.hasAnyRecognizedField }
      ?: (if (ocrAvailable) recognize(sourceFile) else null)?.takeIf { it.hasAnyRecognizedField }
    if (result != null) return AutoRecognizeStickerHit(sourceFile, result)
  }
  return null
}
