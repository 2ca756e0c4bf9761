/*
 * Models the toast shown after an entry is saved as one of four cases, each holding that entry's
 * id and an optional preview photo.
 */
package com.quaririo.zhengdian.domain

import com.quaririo.zhengdian.data.db.PhotoEntity

sealed interface PostSaveToastEvent {
  /**
   * Every case overrides these two members, so a consumer can show the photo and open the entry
   * without checking which case it is.
   */
  val previewPhoto: PhotoEntity?
  val entryId: String

  data class NewCity(val city: String, override val previewPhoto: PhotoEntity?, override val entryId: String) : PostSaveToastEvent
  data class NewCupCode(val code: String, val litCount: Int, val brand: PickupBrand?, override val previewPhoto: PhotoEntity?, override val entryId: String) : PostSaveToastEvent
  data class RegularStore(val storeName: String, val visitCount: Int, override val previewPhoto: PhotoEntity?, override val entryId: String) : PostSaveToastEvent
  data class DefaultEntry(val totalMeals: Int, override val previewPhoto: PhotoEntity?, override val entryId: String) : PostSaveToastEvent
}
