/*
 * Groups entries with their photos under one shared code string, keeping the list as given.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos

internal data class OtherCodeGroup(val code: String, val entries: List<EntryWithPhotos>)
