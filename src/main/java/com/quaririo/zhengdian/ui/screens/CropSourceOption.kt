/*
 * Pairs a file name string with a File, and the two are stored separately.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

data class CropSourceOption(
    val fileName: String,
    val file: File,
)
