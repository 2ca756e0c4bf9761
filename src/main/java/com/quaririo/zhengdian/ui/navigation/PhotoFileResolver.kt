/*
 * Exposes photo file lookup as a one-argument function: the nullable string goes to the view model
 * unchanged, and its result is returned as is.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

import java.io.File

/** 对 [ZhengdianViewModel.resolvePhotoFile] 的函数引用。 */
class PhotoFileResolver(
    private val viewModel: ZhengdianViewModel
) : Function1<String?, File?> {
    override fun invoke(p1: String?): File? {
        return viewModel.resolvePhotoFile(p1)
    }
}
