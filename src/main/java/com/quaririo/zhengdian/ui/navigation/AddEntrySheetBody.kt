package com.quaririo.zhengdian.ui.navigation

import androidx.compose.runtime.Composable
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.FullscreenModalController
import com.quaririo.zhengdian.ui.screens.AddEditEntryScreen
import com.quaririo.zhengdian.ui.screens.FullscreenViewerController

/**
 * The add sheet's form: a new entry fed by [session]'s photos. Leaving the form, saved or
 * cancelled, ends the session, which closes the sheet.
 */
@Composable
internal fun AddEntrySheetBody(
    session: AddEntrySession,
    model: ZhengdianViewModel,
    modals: FullscreenModalController,
    imageViewer: FullscreenViewerController,
    onDismissLockedChange: (Boolean) -> Unit,
) {
    AddEditEntryScreen(
        editEntryId = null,
        viewModel = model,
        onBack = model::dismissAddSession,
        initialSession = session,
        fullscreenViewer = imageViewer,
        onDismissLockedChange = onDismissLockedChange,
    )
}
