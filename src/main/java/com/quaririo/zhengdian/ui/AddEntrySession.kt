/*
 * Tracks one add flow's photo imports, keyed by source id and each starting as Pending, and
 * exposes them with a compact-form flag as read-only StateFlows. Callers report EXIF through
 * publishExif and each photo's outcome through finishPhoto. awaitPhotos suspends until the
 * requested known photos leave Pending, then returns that snapshot only if every one is Ready.
 */
package com.quaririo.zhengdian.ui

import com.quaririo.zhengdian.data.media.PhotoExifMeta
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * One add flow: receive identity-bound photo results and derive readiness.
 */
internal class AddEntrySession(
    val sources: List<AddPhotoSource>,
    val startWithSticker: Boolean,
    val fromCameraCapture: Boolean,
    val debugQuickMotionDemo: String? = null,
    val token: String = UUID.randomUUID().toString(),
) {
    /**
     * Because && binds tighter than ||, this is true for exactly one source, or for none when
     * starting with a sticker; two sources give false.
     */
    private val _compact = MutableStateFlow(sources.size == 1 || sources.isEmpty() && startWithSticker)
    val compact: StateFlow<Boolean> = _compact.asStateFlow()

    private val _progress = MutableStateFlow(
        AddPhotoProgress(sources.associate { it.id to AddPhotoImport.Pending }),
    )
    val progress: StateFlow<AddPhotoProgress> = _progress.asStateFlow()

    fun expandForm() {
        _compact.value = false
    }

    fun publishExif(exif: PhotoExifMeta) {
        _progress.update { it.copy(exif = exif) }
    }

    fun finishPhoto(id: String, fileName: String?) {
        // A null fileName records Failed; a second call for the same id replaces the earlier
        // entry.
        _progress.update { current ->
            current.copy(
                files = current.files + (id to (fileName?.let(AddPhotoImport::Ready) ?: AddPhotoImport.Failed)),
            )
        }
    }

    suspend fun awaitPhotos(ids: List<String>): AddPhotoProgress? {
        // Ids absent from the map when called are dropped, so they neither block nor fail the
        // wait; with none left, first returns the current value at once.
        val relevant = ids.filter(_progress.value.files::containsKey)
        val done = _progress.first { progress ->
            relevant.none { id -> progress.files[id] == AddPhotoImport.Pending }
        }
        // Any Failed photo yields null; with no relevant ids, all() is true and the snapshot is
        // returned.
        return done.takeIf { relevant.all { done.files[it] is AddPhotoImport.Ready } }
    }
}
