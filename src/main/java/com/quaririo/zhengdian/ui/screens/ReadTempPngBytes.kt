/*
 * Reads the whole temporary PNG into memory; any I/O exception reaches the caller.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

private fun readTempPngBytes(tmpPng: File): ByteArray = tmpPng.readBytes()
