/*
 * Pairs an entry with its map position, photo and angle, and derives per-entry icon ids for the
 * normal and selected pin images.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

import org.maplibre.android.geometry.LatLng

internal data class LocatedPin(
    val item: EntryWithPhotos,
    val latLng: LatLng,
    val photoPath: String?,
    val photoLastModified: Long,
    val angleDeg: Float,
) {
    val entryId: String get() = item.entry.id
    val pinIconId: String get() = "pin-$entryId"
    val selectedIconId: String get() = "pin-sel-$entryId"
}
