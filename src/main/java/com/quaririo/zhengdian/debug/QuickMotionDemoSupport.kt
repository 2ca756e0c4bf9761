/*
 * Exposes the quick-motion demo hooks in a disabled form: the availability flag is false and every
 * function, including the suspend ones, returns null without using its arguments.
 */
package com.quaririo.zhengdian.debug

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.quaririo.zhengdian.data.cutout.NormalizedCropBounds

import java.io.File

internal object QuickMotionDemoSupport {
    const val MODE_FOOD_CUTOUT = "food_cutout"
    const val MODE_DRINK_FULL = "drink_full"

    val isDebugDemoAvailable: Boolean = false

    /** 演示功能不可用：始终返回 null。 */
    fun parseLaunchIntent(intent: Intent?): DebugQuickMotionLaunch? = null

    /** 演示功能不可用：始终返回 null。 */
    suspend fun prepareSeedPhotoUri(context: Context?): Uri? = null

    /** 演示功能不可用：始终返回 null。 */
    suspend fun generateDemoLatteCutout(
        sourceFile: File?,
        outputPngFile: File?,
    ): NormalizedCropBounds? = null

    /**
     * Returns null whether refined is true or false, so no sticker bytes are ever produced.
     */
    suspend fun generateDemoCupStickerBytes(refined: Boolean): ByteArray? = null
}
