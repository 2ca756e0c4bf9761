/*
 * Wraps the view model's photo-name lookup as a (String) -> File? function, so callers need no
 * view model reference.
 */
package com.quaririo.zhengdian.ui.screens

import java.io.File

internal class AddEditEntryPhotoFileResolver(
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
) : (String) -> File? {

    override fun invoke(photoName: String): File? {
        return viewModel.resolvePhotoFile(photoName)
    }
}
