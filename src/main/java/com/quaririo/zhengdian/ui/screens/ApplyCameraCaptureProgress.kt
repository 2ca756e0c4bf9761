/*
 * Applies the first finished photo of a camera-started add-entry session to the form's shared
 * state, then starts a silent location fetch. It suspends until the session's progress flow emits
 * a done item. It hands that item to applyPhotoProgress, which works on the caller's MutableState
 * holders. It then calls fetchSilentCameraLocationIfAuthorized with the same location-related
 * holders.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.AddPhotoProgress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

private suspend fun applyCameraCaptureProgress(
initialSession: AddEntrySession?,
draftPhotos: SnapshotStateList<DraftPhoto>,
initialExifApplied: MutableState<Boolean>,
userEditedDate: MutableState<Boolean>,
datetimeMillis: MutableLongState,
exifHintVisible: MutableState<Boolean>,
store: MutableState<String>,
latitude: MutableState<Double?>,
longitude: MutableState<Double?>,
city: MutableState<String>,
locationPriority: MutableState<LocationSourcePriority>,
locationHint: MutableState<String>,
cityCandidate: MutableState<String?>,
locationNeedsLookup: MutableState<Boolean>,
entryId: String,
context: Context,
scope: CoroutineScope
) {
// Leaves every holder untouched when there is no session or the session was not started from
// camera capture, so neither later step runs.
if (initialSession == null || !initialSession.fromCameraCapture) {
return
}
// Wait for the capture session to report its first finished photo
val captured: AddPhotoProgress =
initialSession.progress.first { it.done }
// Runs only once first returns; if the flow completes with no done item, first throws and neither
// call runs.
applyPhotoProgress(
draftPhotos = draftPhotos,
initialExifApplied = initialExifApplied,
userEditedDate = userEditedDate,
datetimeMillis = datetimeMillis,
exifHintVisible = exifHintVisible,
store = store,
latitude = latitude,
longitude = longitude,
city = city,
locationPriority = locationPriority,
locationHint = locationHint,
cityCandidate = cityCandidate,
locationNeedsLookup = locationNeedsLookup,
photo = captured
)
// Called after the photo step, receiving the same latitude, longitude, store, city and hint
// holders it just updated.
fetchSilentCameraLocationIfAuthorized(
entryId = entryId,
context = context,
scope = scope,
latitude = latitude,
longitude = longitude,
locationPriority = locationPriority,
store = store,
city = city,
locationHint = locationHint,
cityCandidate = cityCandidate,
locationNeedsLookup = locationNeedsLookup
)
}
