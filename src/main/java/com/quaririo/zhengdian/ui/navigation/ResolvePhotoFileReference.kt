/*
 * Wraps ZhengdianViewModel.resolvePhotoFile as a bound (String?) -> File? lookup from a photo key
 * to a file.
 */
package com.quaririo.zhengdian.ui.navigation

import com.quaririo.zhengdian.ui.ZhengdianViewModel
import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 ZhengdianViewModel.resolvePhotoFile 的函数引用。
internal class ResolvePhotoFileReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ZhengdianViewModel::class.java, "resolvePhotoFile", "resolvePhotoFile(Ljava/lang/String;)Ljava/io/File;", 0), Function1<String?, File?> {
    /**
     * The types allow a null key and a null result; the view model decides both.
     */
    override fun invoke(p0: String?): File? = (receiver as ZhengdianViewModel).resolvePhotoFile(p0)
}
