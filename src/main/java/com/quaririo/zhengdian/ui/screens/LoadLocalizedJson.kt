/*
 * Fetches the map style JSON for the given theme and language code through ShikeMapStyleLoader,
 * and returns it unchanged.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader

private suspend fun loadLocalizedJson(context: Context, isDark: Boolean, languageCode: String): String =
    ShikeMapStyleLoader.loadLocalizedStyleJson(context, isDark = isDark, languageCode = languageCode)
