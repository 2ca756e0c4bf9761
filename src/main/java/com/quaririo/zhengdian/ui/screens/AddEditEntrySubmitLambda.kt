/*
 * Wraps submitEntry as a callback that takes a Boolean. A coroutine scope, view model, context,
 * Density, texts, three sets, a deque, flags, counts and many snapshot state holders and lists are
 * captured at construction. Each call forwards them in order with the Boolean last. The state
 * holders and lists are shared references that are read at call time. The String, Int, Boolean,
 * Density and Set fields keep what they held when this instance was built, so a changed value
 * needs a new instance.
 */
package com.quaririo.zhengdian.ui.screens

import kotlinx.coroutines.CoroutineScope

/**
 * Holds 69 values. These include a MutableLongState (state9) and a MutableIntState (state20) that
 * store primitives without boxing, and flag29, a Boolean? whose null is forwarded as a third case.
 * Many neighbouring fields share the type MutableState<*>, so the compiler will not catch a
 * reordering, and the list must be kept matched to submitEntry's parameters.
 */
private class AddEditEntrySubmitLambda(
    private val scope: CoroutineScope,
    private val state1: androidx.compose.runtime.MutableState<*>,
    private val state2: androidx.compose.runtime.MutableState<*>,
    private val state3: androidx.compose.runtime.MutableState<*>,
    private val items4: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
    private val text6: String,
    private val context: android.content.Context,
    private val state8: androidx.compose.runtime.MutableState<*>,
    private val state9: androidx.compose.runtime.MutableLongState,
    private val state10: androidx.compose.runtime.MutableState<*>,
    private val state11: androidx.compose.runtime.MutableState<*>,
    private val state12: androidx.compose.runtime.MutableState<*>,
    private val state13: androidx.compose.runtime.MutableState<*>,
    private val state14: androidx.compose.runtime.MutableState<*>,
    private val state15: androidx.compose.runtime.MutableState<*>,
    private val state16: androidx.compose.runtime.MutableState<*>,
    private val state17: androidx.compose.runtime.MutableState<*>,
    private val state18: androidx.compose.runtime.MutableState<*>,
    private val state19: androidx.compose.runtime.MutableState<*>,
    private val state20: androidx.compose.runtime.MutableIntState,
    private val state21: androidx.compose.runtime.MutableState<*>,
    private val text22: String,
    private val ids23: Set<*>,
    private val ids24: Set<*>,
    private val queue25: ArrayDeque<*>,
    private val state26: androidx.compose.runtime.MutableState<*>,
    private val state27: androidx.compose.runtime.MutableState<*>,
    private val flag28: Boolean,
    private val flag29: Boolean?,
    private val count30: Int,
    private val state31: androidx.compose.runtime.MutableState<*>,
    private val state32: androidx.compose.runtime.MutableState<*>,
    private val density: androidx.compose.ui.unit.Density,
    private val state34: androidx.compose.runtime.MutableState<*>,
    private val value35: Int,
    private val value36: Int,
    private val value37: Int,
    private val flag38: Boolean,
    private val state39: androidx.compose.runtime.MutableState<*>,
    private val flag40: Boolean,
    private val extras41: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
    private val state42: androidx.compose.runtime.MutableState<*>,
    private val state43: androidx.compose.runtime.MutableState<*>,
    private val state44: androidx.compose.runtime.MutableState<*>,
    private val state45: androidx.compose.runtime.MutableState<*>,
    private val ids46: Set<*>,
    private val state47: androidx.compose.runtime.MutableState<*>,
    private val state48: androidx.compose.runtime.MutableState<*>,
    private val state49: androidx.compose.runtime.MutableState<*>,
    private val state50: androidx.compose.runtime.MutableState<*>,
    private val state51: androidx.compose.runtime.MutableState<*>,
    private val state52: androidx.compose.runtime.MutableState<*>,
    private val state53: androidx.compose.runtime.MutableState<*>,
    private val state54: androidx.compose.runtime.MutableState<*>,
    private val state55: androidx.compose.runtime.MutableState<*>,
    private val state56: androidx.compose.runtime.MutableState<*>,
    private val state57: androidx.compose.runtime.MutableState<*>,
    private val state58: androidx.compose.runtime.MutableState<*>,
    private val state59: androidx.compose.runtime.MutableState<*>,
    private val state60: androidx.compose.runtime.MutableState<*>,
    private val state61: androidx.compose.runtime.MutableState<*>,
    private val state62: androidx.compose.runtime.MutableState<*>,
    private val state63: androidx.compose.runtime.MutableState<*>,
    private val state64: androidx.compose.runtime.MutableState<*>,
    private val state65: androidx.compose.runtime.MutableState<*>,
    private val state66: androidx.compose.runtime.MutableState<*>,
    private val state67: androidx.compose.runtime.MutableState<*>,
    private val items68: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
) : (Boolean) -> Unit {
    // queue25 is the same ArrayDeque instance on every call, so anything submitEntry leaves in it
    // carries over to the next invocation. Because it is an ordinary collection rather than a
    // snapshot list, changes to it do not trigger recomposition.
    override fun invoke(flag: Boolean) {
        // Passes 70 arguments: the 69 fields in declaration order, then the call-time flag. The
        // scope is forwarded rather than used here, so any coroutine that submitEntry starts in it
        // is cancelled along with that scope.
        submitEntry(scope, state1, state2, state3, items4, viewModel, text6, context, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, text22, ids23, ids24, queue25, state26, state27, flag28, flag29, count30, state31, state32, density, state34, value35, value36, value37, flag38, state39, flag40, extras41, state42, state43, state44, state45, ids46, state47, state48, state49, state50, state51, state52, state53, state54, state55, state56, state57, state58, state59, state60, state61, state62, state63, state64, state65, state66, state67, items68, flag)
    }
}
