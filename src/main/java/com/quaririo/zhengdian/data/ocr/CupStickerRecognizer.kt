/*
 * Turns OCR lines, plus an optional brand from a QR code, into a CupStickerRecognitionResult by
 * running the line texts through PickupCode's field extractors.
 */
package com.quaririo.zhengdian.data.ocr

import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode

object CupStickerRecognizer {
    fun parseLines(
        lines: List<PickupCode.Line>,
        brandDisplayResolver: (PickupBrand) -> String = { it.rawValue },
        stickerFileName: String? = null,
        qrBrand: PickupBrand? = null,
    ): CupStickerRecognitionResult {
        // With no lines and no QR brand, only the file name is kept, so the result reports a
        // recognized field only if a file name was passed.
        if (lines.isEmpty() && qrBrand == null) {
            return CupStickerRecognitionResult(stickerFileName = stickerFileName)
        }

        val parsedTexts = lines.map { it.text }
        // Each extractor is skipped for an empty line list, the case where only qrBrand was
        // supplied.
        val parsedCode = if (lines.isEmpty()) null else PickupCode.parse(lines)
        // A QR brand wins over any brand found in the text.
        val parsedBrand = qrBrand ?: if (lines.isEmpty()) null else PickupCode.brand(parsedTexts)
        val parsedMode = if (lines.isEmpty()) null else PickupCode.mode(parsedTexts)
        val parsedSpec = if (lines.isEmpty()) null else PickupCode.spec(parsedTexts)
        // The drink name extractor takes the already parsed code, so parse must run first.
        val parsedDrinkName = if (lines.isEmpty()) null else PickupCode.drinkName(parsedTexts, parsedCode)
        val parsedStoreName = if (lines.isEmpty()) null else PickupCode.branchOrStoreName(parsedTexts)

        return CupStickerRecognitionResult(
            stickerFileName = stickerFileName,
            code = parsedCode,
            brand = parsedBrand,
            mode = parsedMode,
            spec = parsedSpec,
            drinkName = parsedDrinkName,
            storeName = PickupCode.composeStoreName(
                parsedStoreName,
                parsedBrand,
                parsedBrand?.let(brandDisplayResolver),
            ),
            rawLines = parsedTexts,
        )
    }
}
