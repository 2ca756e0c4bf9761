/*
 * Renders the editor's cancel action as a text button. When tapped, it stops cutout work through
 * cancelCutoutJobs, fires a haptic tick and then calls onBack, in that order. The caller owns
 * every state holder passed in, and this composable itself only reads saving.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

import kotlinx.coroutines.Job

@Composable
internal fun AddEditEntryCancelButton(
    pendingAutoCutoutIds: ArrayDeque<String>,
    triggerHaptic: () -> Unit,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    manualCutoutJob: MutableState<Job?>,
    cuttingDraftId: MutableState<String?>,
    serialAutoCutoutJob: MutableState<Job?>,
    activeAutoCutoutId: MutableState<String?>,
    cutoutBadgeJob: MutableState<Job?>,
    typography: ShikeTypography,
    colors: ZhengdianColors,
) {
    // The button is disabled while saving.value is true, so the user cannot leave the editor
    // mid-save. Reading the value here also recomposes the button when the flag flips.
    TextButton(
        onClick = {
            // Stop any running or queued cutout work before leaving the editor.
            cancelCutoutJobs(
                pendingAutoCutoutIds,
                manualCutoutJob,
                cuttingDraftId,
                serialAutoCutoutJob,
                activeAutoCutoutId,
                cutoutBadgeJob,
            )
            triggerHaptic()
            onBack()
        },
        enabled = !saving.value,
        modifier = Modifier.padding(start = 4.dp),
    ) {
        // The label receives the current saving value rather than the holder, so it cannot change
        // the flag.
        AddEditEntryCancelLabel(
            typography = typography,
            colors = colors,
            saving = saving.value,
        )
    }
}
