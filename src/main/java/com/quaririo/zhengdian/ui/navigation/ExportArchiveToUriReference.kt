/*
 * Wraps the suspending ZhengdianViewModel.exportArchiveToUri as a bound suspend (Uri?) -> Result
 * callback. The arity of 2 counts the Uri plus the Continuation shown in the JVM signature.
 */
package com.quaririo.zhengdian.ui.navigation

import android.net.Uri
import com.quaririo.zhengdian.data.archive.ArchiveExportResult
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到挂起函数 ZhengdianViewModel.exportArchiveToUri 的函数引用。
internal class ExportArchiveToUriReference(
    receiver: Any?,
) : FunctionReferenceImpl(2, receiver, ZhengdianViewModel::class.java, "exportArchiveToUri", "exportArchiveToUri-gIAlu-s(Landroid/net/Uri;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (Uri?) -> Result<ArchiveExportResult> {
    /**
     * Must be called from a coroutine; the Result is returned from the view model unchanged.
     */
    override suspend fun invoke(p0: Uri?): Result<ArchiveExportResult> = (receiver as ZhengdianViewModel).exportArchiveToUri(p0)
}
