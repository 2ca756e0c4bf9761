/*
 * Fills the edit screen's draft state from a stored entry that the view model looks up by id. It
 * returns early on a null or blank id or a missing entry, leaving every holder untouched.
 * Otherwise it writes the top-level and pickup fields first, then the flags derived from them,
 * then rebuilds the photo list, then resets the photo index. It is a suspend function, so the
 * caller must run it in a coroutine, and it writes straight into state holders owned by that
 * caller.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaririo.zhengdian.data.map.CoordTransform
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel

/**
 * 编辑模式，把已有条目的事实和子项载入到草稿状态里。
 */
internal suspend fun loadEntryIntoState(
    entryId: String?,
    viewModel: ZhengdianViewModel,
    draftPhotos: SnapshotStateList<DraftPhoto>,
    titleState: MutableState<String>,
    storeState: MutableState<String>,
    cityState: MutableState<String>,
    cityCandidateState: MutableState<String?>,
    locationNeedsLookupState: MutableState<Boolean>,
    noteState: MutableState<String>,
    datetimeMillisState: MutableLongState,
    createdAtMillisState: MutableLongState,
    latitudeState: MutableState<Double?>,
    longitudeState: MutableState<Double?>,
    locationPriorityState: MutableState<LocationSourcePriority>,
    displayStyleState: MutableState<EntryDisplayStyle>,
    manuallyPickedStyleState: MutableState<Boolean>,
    pickupCodeState: MutableState<String>,
    pickupBrandState: MutableState<PickupBrand?>,
    pickupModeState: MutableState<PickupMode?>,
    pickupSpecState: MutableState<String>,
    pickupStickerFileState: MutableState<String?>,
    pickupSectionExpandedState: MutableState<Boolean>,
    userEditedPickupCodeState: MutableState<Boolean>,
    userEditedPickupBrandState: MutableState<Boolean>,
    userEditedPickupModeState: MutableState<Boolean>,
    userEditedPickupSpecState: MutableState<Boolean>,
    userEditedTitleState: MutableState<Boolean>,
    userEditedStoreState: MutableState<Boolean>,
    currentIndexState: MutableIntState,
    standaloneCategoryState: MutableState<FoodCategory?>
) {
    val id = entryId ?: return
    // A blank id, such as "  ", is treated the same as a missing id, so nothing is loaded.
    if (id.isBlank()) return
    val entryWithItems = viewModel.getEntry(id) ?: return

    // 载入顶层事实
    titleState.value = entryWithItems.entry.title
    storeState.value = entryWithItems.entry.store ?: ""
    cityState.value = entryWithItems.entry.city ?: ""
    // The stored city and coordinates are taken as they are, so any pending city candidate and
    // lookup request are cleared.
    cityCandidateState.value = null
    locationNeedsLookupState.value = false
    noteState.value = entryWithItems.entry.note ?: ""
    datetimeMillisState.longValue = entryWithItems.entry.datetime
    createdAtMillisState.longValue = entryWithItems.entry.createdAt
    latitudeState.value = entryWithItems.entry.latitude
    longitudeState.value = entryWithItems.entry.longitude
    // The source priority comes only from the coordinate check: L1_AUTO when it passes, NONE
    // otherwise.
    locationPriorityState.value =
        if (CoordTransform.isValidCoordinate(entryWithItems.entry.latitude, entryWithItems.entry.longitude)) {
            LocationSourcePriority.L1_AUTO
        } else {
            LocationSourcePriority.NONE
        }
    displayStyleState.value = EntryDisplayStyle.fromRaw(entryWithItems.entry.displayStyle)
    // This is set to true whatever style was stored, so the loaded style counts as a manual
    // choice.
    manuallyPickedStyleState.value = true

    // 载入取件码和取件方式事实
    pickupCodeState.value = entryWithItems.entry.pickupCode ?: ""
    pickupBrandState.value = PickupBrand.fromRaw(entryWithItems.entry.pickupBrand)
    pickupModeState.value = PickupMode.fromRaw(entryWithItems.entry.pickupMode)
    pickupSpecState.value = entryWithItems.entry.pickupSpec ?: ""
    pickupStickerFileState.value = entryWithItems.entry.pickupStickerFile
    // 只要已有取件码、贴纸照片或品牌，编辑卡片就默认展开。
    val editorHasSpec =
        !entryWithItems.entry.pickupCode.isNullOrBlank() ||
        !entryWithItems.entry.pickupStickerFile.isNullOrBlank() ||
        entryWithItems.entry.pickupBrand != null
    // Pickup mode or spec alone does not expand the section: an entry with only a mode set loads
    // collapsed.
    pickupSectionExpandedState.value = editorHasSpec
    // 旧事实已经有字段时，把这些字段视为已人工确认。
    userEditedPickupCodeState.value = pickupCodeState.value.isNotBlank()
    userEditedPickupBrandState.value = pickupBrandState.value != null
    userEditedPickupModeState.value = pickupModeState.value != null
    userEditedPickupSpecState.value = pickupSpecState.value.isNotBlank()
    // 有旧标题或旧商家时，视作已人工确认。
    userEditedTitleState.value = titleState.value.isNotBlank()
    // Both checks use the state values after the null-to-empty mapping, so a null store counts as
    // not edited.
    userEditedStoreState.value = storeState.value.isNotBlank()

    // 载入照片草稿
    draftPhotos.clear()
    entryWithItems.sortedPhotos.forEach { p ->
        val originalPath = p.fileName ?: return@forEach
        // For a cutout, fileName holds the cutout file. For any other photo it holds the original
        // file, and there is no cutout.
        val draft = if (p.isCutout) {
            DraftPhoto(
                id = p.id,
                // originalFileName 为空时用贴纸路径兜底。
                originalFileName = p.originalFileName?.takeIf { it.isNotBlank() } ?: originalPath,
                cutoutFileName = originalPath,
                name = p.name ?: "",
                category = FoodCategory.fromRaw(p.category),
                isCutout = true,
                archived = p.archived
            )
        } else {
            DraftPhoto(
                id = p.id,
                originalFileName = originalPath,
                cutoutFileName = null,
                name = p.name ?: "",
                category = FoodCategory.fromRaw(p.category),
                isCutout = false,
                archived = p.archived
            )
        }
        draftPhotos.add(draft)
    }
    // The index is reset to 0 even when no photos were loaded.
    currentIndexState.intValue = 0
    // The category is set only when exactly one photo survives the filtering. With zero or several
    // photos, the earlier value stays.
    if (draftPhotos.size == 1) {
        standaloneCategoryState.value = draftPhotos[0].category
    }
}
