/*
 * Summarizes one dish at a store by its name, count, optional thumbnail id and source entry.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

/** 同店菜品摘要：名字 + 累计份数 + 缩略图。 */
data class StoreDishDigest(
  val name: String,
  val count: Int,
  val photoId: String?,
  val entry: EntryWithPhotos,
  val datesMillis: List<Long> = listOf(entry.entry.datetime)
) {
  /**
   * Joins the entry id and dish name, so different dishes from one entry get distinct ids.
   */
  val id: String get() = "${entry.entry.id}-$name"
}
