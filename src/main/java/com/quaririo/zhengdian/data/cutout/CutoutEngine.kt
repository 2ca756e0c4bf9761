/*
 * Contract for a cutout engine: report model readiness, cut out a photo file in a suspend call,
 * and release resources.
 */
package com.quaririo.zhengdian.data.cutout

import java.io.File

interface CutoutEngine {
    fun isModelReady(): Boolean
    suspend fun cutoutPhoto(sourceFile: File): CutoutResult
    fun release()
}
