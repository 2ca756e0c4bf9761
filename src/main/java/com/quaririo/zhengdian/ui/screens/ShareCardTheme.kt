/*
 * Defines the day and night share-card themes, each with a raw value and a label resource.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.annotation.StringRes
import com.quaririo.zhengdian.R

enum class ShareCardTheme(
  val rawValue: String,
  @param:StringRes val labelRes: Int
) {
  DAY("day", R.string.share_theme_day),
  NIGHT("night", R.string.share_theme_night);

  /**
   * Swaps between the two themes: DAY gives NIGHT, and NIGHT gives DAY.
   */
  val toggled: ShareCardTheme
    get() = if (this == DAY) NIGHT else DAY
}
