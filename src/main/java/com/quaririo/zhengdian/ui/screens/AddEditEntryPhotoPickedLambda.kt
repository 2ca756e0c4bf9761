/*
 * Turns onPhotoPicked into a callback that takes a Uri. The photo lists, path, view model,
 * context, coroutine scope and state holders are captured once, and each call appends the Uri and
 * forwards everything in declaration order. The lists and states are shared snapshot objects, so
 * any change onPhotoPicked makes to them is seen by every composable that reads the same objects.
 * The path stays the string given at construction.
 */
package com.quaririo.zhengdian.ui.screens

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Captures 43 values, which makes 44 arguments with the Uri. Many neighbouring fields share the
 * type MutableState<*>, so a swapped pair still compiles, and the order must be kept matched to
 * onPhotoPicked by hand.
 */
private class AddEditEntryPhotoPickedLambda(
    private val photos: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
    private val path: String,
    private val viewModel: com.quaririo.zhengdian.ui.ZhengdianViewModel,
    private val context: android.content.Context,
    private val state4: androidx.compose.runtime.MutableState<*>,
    private val state5: androidx.compose.runtime.MutableLongState,
    private val state6: androidx.compose.runtime.MutableState<*>,
    private val state7: androidx.compose.runtime.MutableState<*>,
    private val state8: androidx.compose.runtime.MutableState<*>,
    private val state9: androidx.compose.runtime.MutableState<*>,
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
    private val state22: androidx.compose.runtime.MutableState<*>,
    private val state23: androidx.compose.runtime.MutableState<*>,
    private val state24: androidx.compose.runtime.MutableState<*>,
    private val state25: androidx.compose.runtime.MutableState<*>,
    private val state26: androidx.compose.runtime.MutableState<*>,
    private val state27: androidx.compose.runtime.MutableState<*>,
    private val state28: androidx.compose.runtime.MutableState<*>,
    private val state29: androidx.compose.runtime.MutableState<*>,
    private val state30: androidx.compose.runtime.MutableState<*>,
    private val state31: androidx.compose.runtime.MutableState<*>,
    private val state32: androidx.compose.runtime.MutableState<*>,
    private val state33: androidx.compose.runtime.MutableState<*>,
    private val state34: androidx.compose.runtime.MutableState<*>,
    private val state35: androidx.compose.runtime.MutableState<*>,
    private val state36: androidx.compose.runtime.MutableState<*>,
    private val state37: androidx.compose.runtime.MutableState<*>,
    private val state38: androidx.compose.runtime.MutableState<*>,
    private val state39: androidx.compose.runtime.MutableState<*>,
    private val state40: androidx.compose.runtime.MutableState<*>,
    private val extras41: androidx.compose.runtime.snapshots.SnapshotStateList<*>,
    private val scope: CoroutineScope,
) : (Uri) -> Unit {
    // Only the Uri varies between calls, and the instance can be invoked any number of times
    // against the same captured holders and scope.
    override fun invoke(uri: Uri) {
        // This compiles only if onPhotoPicked's parameters accept the star-projected
        // MutableState<*> types. state5 and state20 stay primitive long and int holders rather
        // than boxed ones.
        onPhotoPicked(photos, path, viewModel, context, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, state29, state30, state31, state32, state33, state34, state35, state36, state37, state38, state39, state40, extras41, scope, uri)
    }
}
