/*
 * Lists the share-card styles. Each style pairs a stored raw string with a label string resource.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.annotation.StringRes
import com.quaririo.zhengdian.R

enum class ShareCardStyle(
  val rawValue: String,
  @param:StringRes val labelRes: Int
) {
  TICKET("ticket", R.string.share_style_ticket),
  POLAROID("polaroid", R.string.share_style_polaroid),
  /**
   * CLASSIC uses the food-journal label instead of a style-specific string.
   */
  CLASSIC("classic", R.string.label_food_journal),
  RECEIPT("receipt", R.string.share_style_receipt),
  DARKROOM("darkroom", R.string.share_style_darkroom),
  POSTER("poster", R.string.share_style_poster);

  companion object {
    /**
     * Holds four of the six styles, in this order rather than declaration order; DARKROOM and
     * POSTER are left out.
     */
    val curatedEntries: List<ShareCardStyle> = listOf(POLAROID, CLASSIC, TICKET, RECEIPT)
  }
}
