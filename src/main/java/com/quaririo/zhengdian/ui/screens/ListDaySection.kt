/*
 * Holds the entries, each with its photos, grouped under one calendar date.
 */
package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.time.LocalDate

data class ListDaySection(
    val date: LocalDate,
    val items: List<EntryWithPhotos>,
)
