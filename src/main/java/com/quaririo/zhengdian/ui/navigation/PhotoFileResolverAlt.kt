/*
 * Forwards exactly like PhotoFileResolver: the nullable string goes to resolvePhotoFile, and its
 * File result, which may be null, is returned.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel

import java.io.File

/** 对 [ZhengdianViewModel.resolvePhotoFile] 的函数引用。 */
class PhotoFileResolverAlt(
    private val viewModel: ZhengdianViewModel
) : Function1<String?, File?> {
    override fun invoke(p1: String?): File? {
        return viewModel.resolvePhotoFile(p1)
    }
}
