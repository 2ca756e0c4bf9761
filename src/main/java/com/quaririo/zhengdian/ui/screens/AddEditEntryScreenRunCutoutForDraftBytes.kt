/*
 * Reads the whole temporary file and returns its bytes unchanged.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

private fun runCutoutForDraftBytes(tmp: File): ByteArray {
    return tmp.readBytes()
}
