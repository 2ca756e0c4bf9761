/*
 * Wraps the view model's photo-file lookup as a `(String) -> File?` function value, for callers
 * that need only that lookup.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import java.io.File

internal class ResolvePhotoFileFunction(
    private val viewModel: ZhengdianViewModel,
) : (String) -> File? {
    override fun invoke(fileName: String): File? = viewModel.resolvePhotoFile(fileName)
}
