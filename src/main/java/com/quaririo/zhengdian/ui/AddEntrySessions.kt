/*
 * Holds the one add-entry session that the UI observes, and runs one background coroutine that
 * imports that session's photos in order. open replaces any previous session through dismiss and
 * publishes the new one at once. It then reads EXIF from the first photo on the scope and copies
 * each photo, reporting each result into the session. dismiss cancels that import and clears the
 * session.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.media.PhotoExifMeta
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Add-entry 的"会话"管理器：选完照片到打开编辑器之间的过渡期。这里持有两件事：
 *  - 供界面观察的当前会话 [active]，
 *  - 整个过渡期共用的一份导入协程（逐张顺序导入）。
 */
internal class AddEntrySessions(private val scope: CoroutineScope) {
    /**
     * Only the latest import is kept, and dismiss cancels it before a new open overwrites it.
     */
    private var importJob: Job? = null

    private val _active = MutableStateFlow<AddEntrySession?>(null)
    val active: StateFlow<AddEntrySession?> = _active.asStateFlow()

    /**
     * 开启一次导入：用注入的 [readExif] 读首张照片的 EXIF、用 [importPhoto] 把逐张复制的结果推进
     * [active] 的 session，全程在 [scope] 上跑，不阻塞这里返回 —— 这里只做同步准备。
     *  - [sources]：最多取前 9 张。
     *  - [onImportFinished]：导入协程无论完成、失败还是被取消，收尾时都会调用。
     *  - [debugQuickMotionDemo]：随会话带出的 demo payload，默认 null。
     * open 内部先 [dismiss] 旧会话，顺手取消任何还在飞的上一次导入。
     */
    fun open(
        sources: List<String>,
        startWithSticker: Boolean,
        fromCameraCapture: Boolean,
        readExif: suspend (AddPhotoSource) -> PhotoExifMeta,
        importPhoto: suspend (AddPhotoSource) -> String?,
        onImportFinished: suspend () -> Unit = {},
        debugQuickMotionDemo: String? = null,
    ) {
        dismiss()
        // Sources past the ninth are dropped, so 12 selected URIs give 9 sources, each with its
        // own generated id.
        val photoSources = sources.take(9).map { AddPhotoSource(uri = it) }
        val session = AddEntrySession(
            sources = photoSources,
            startWithSticker = startWithSticker,
            fromCameraCapture = fromCameraCapture,
            debugQuickMotionDemo = debugQuickMotionDemo,
        )
        _active.value = session
        // With no sources no coroutine is started, so onImportFinished is not called in that case.
        if (session.sources.isEmpty()) return
        importJob = scope.launch {
            try {
                // 地点/时间取自第一张照片；读取失败时退回空的 EXIF。
                val exif = try {
                    readExif(session.sources.first())
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    PhotoExifMeta()
                }
                session.publishExif(exif)
                // 逐张复制：每张的结果单独反映到 session，失败的一张记为 null。
                for (source in session.sources) {
                    val fileName = try {
                        importPhoto(source)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        null
                    }
                    session.finishPhoto(source.id, fileName)
                }
            } finally {
                onImportFinished()
            }
        }
    }

    /** 关会话并取消还在飞的导入。 */
    fun dismiss() {
        // importJob is not cleared when an import finishes normally, so this may cancel an already
        // completed job, which has no effect.
        importJob?.cancel()
        importJob = null
        _active.value = null
    }
}
