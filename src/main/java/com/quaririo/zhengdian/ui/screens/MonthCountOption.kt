/*
 * Pairs a calendar month with an integer count; equality compares both fields.
 */
package com.quaririo.zhengdian.ui.screens

import java.time.YearMonth

internal data class MonthCountOption(
    val yearMonth: YearMonth,
    val count: Int,
)
