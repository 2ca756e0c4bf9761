/*
 * Holds one month's header inputs, including its entry count, and draws them through
 * MonthStickyHeader when invoked as a lazy-list item.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.YearMonth
import java.util.Locale

internal class MonthStickyHeaderItem(
    private val month: YearMonth,
    private val locale: Locale,
    private val count: Int,
    private val onOpenMonthRecap: (YearMonth) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(p1: LazyItemScope) {
        with(p1) {
            // The recap callback is narrowed to a no-argument lambda that always passes this
            // header's month, so MonthStickyHeader never has to supply it.
            MonthStickyHeader(
                month = month,
                locale = locale,
                count = count,
                onOpenMonthRecap = { onOpenMonthRecap(month) },
            )
        }
    }
}
