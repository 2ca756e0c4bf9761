package com.quaririo.zhengdian.ui.screens

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import java.time.YearMonth

/**
 * 相册里的一个月份章节：该月的记录，新的在前。
 */
internal data class AlbumMonthChapter(
    val yearMonth: YearMonth,
    val entries: List<EntryWithPhotos>,
)
