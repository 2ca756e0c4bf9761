/*
 * Holds every argument of one entry display card call in fields and, when invoked with a Composer
 * and a changed value, forwards them in constructor order to entryDisplayCardRestart, followed by
 * that composer and changed value.
 */
package com.quaririo.zhengdian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/** 重组时以保存的参数重新调用卡片。 */
internal class EntryDisplayCardLambda13(
    private val modifier: Modifier,
    private val title: String,
    private val subtitle: String,
    private val caption: String,
    private val badgeCount: Int?,
    private val isSelected: Boolean,
    private val padding: Int,
    private val startPadding: Float,
    private val endPadding: Float,
    private val isEnabled: Boolean,
    private val isVisible: Boolean,
    private val onClick: () -> Unit,
    private val content: Function3<RowScope, Composer, Int, Unit>,
    private val firstInt: Int,
    private val secondInt: Int,
    private val thirdInt: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * As a Function2 implementation, an instance can stand in for any (Composer, Int) -> Unit
     * block; the changed value comes from the caller, never from the stored fields.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The argument order must match entryDisplayCardRestart's parameters exactly: the three
        // trailing Ints, the two Floats and the three Strings share types, so swapping neighbours
        // would still compile.
        entryDisplayCardRestart(
            modifier,
            title,
            subtitle,
            caption,
            badgeCount,
            isSelected,
            padding,
            startPadding,
            endPadding,
            isEnabled,
            isVisible,
            onClick,
            content,
            firstInt,
            secondInt,
            thirdInt,
            composer,
            changed,
        )
    }
}
