/*
 * Shows a bottom card over a dimmed scrim that takes the user through a LAN sync with a discovered
 * peer: first asking whether to sync, then showing progress, then showing the outcome. The host
 * receives a nullable DiscoveryPromptState, where null hides everything, and keeps the last
 * non-null state so the card still has content while it animates out. The content dispatcher picks
 * the Ask, progress or result layout from the state, and each layout wraps the dismiss and sync
 * callbacks so a haptic fires first. The top-level text helpers turn sync stages, summaries and
 * error codes into localized strings, and the two that take a Context can also be called outside
 * composition.
 */
package com.quaririo.zhengdian.ui.components

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.DiscoveryPromptState
import com.quaririo.zhengdian.data.sync.LanSyncErrorCode
import com.quaririo.zhengdian.data.sync.SyncProgress
import com.quaririo.zhengdian.data.sync.SyncStage
import com.quaririo.zhengdian.data.sync.SyncSummary
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic

/**
 * Fixed tint for the failure icon in the result card, used in place of a theme color.
 */
private val PromptErrorColor = Color(0xFFC94A38)

/**
 * Exhaustive when over SyncStage with no else branch, so a new stage will not compile until it
 * gets a label. Only SYNCING_PHOTOS fills in a format: completedBlobs is the first argument and
 * totalBlobs the second, so 3 of 10 passes (3, 10).
 */
@Composable
fun syncStageLabel(progress: SyncProgress): String {
    return when (progress.stage) {
        SyncStage.CONNECTING -> stringResource(R.string.sync_stage_connecting)
        SyncStage.AUTHENTICATING -> stringResource(R.string.sync_stage_authenticating)
        SyncStage.COMPARING -> stringResource(R.string.sync_stage_comparing)
        SyncStage.SYNCING_PHOTOS -> stringResource(
            R.string.sync_stage_photos_fmt,
            progress.completedBlobs,
            progress.totalBlobs,
        )
    }
}

/**
 * A null summary and a summary with no changes both produce the up-to-date string. Otherwise the
 * format gets added, updated and deleted in that order.
 */
fun formatSyncSummaryMessage(
    context: Context,
    summary: SyncSummary?,
): String = if (summary != null && summary.hasAnyChanges) {
    context.getString(
        R.string.sync_result_summary_fmt,
        summary.added,
        summary.updated,
        summary.deleted,
    )
} else {
    context.getString(R.string.sync_result_up_to_date)
}

/**
 * Builds a failure line whose heading is the pairing or sync failure title, chosen by isPairing,
 * and whose message is mapped from the error code. The message and heading are then joined with a
 * full-width colon.
 */
fun formatSyncFailureMessage(
    context: Context,
    isPairing: Boolean,
    errorCode: LanSyncErrorCode,
    detail: String?,
): String {
    val title = context.getString(
        if (isPairing) R.string.sync_pair_failed_title else R.string.sync_failed_title,
    )
    val message = when (errorCode) {
        LanSyncErrorCode.SELF_PAIR -> context.getString(R.string.sync_err_self_pair)
        LanSyncErrorCode.INVALID_TICKET -> context.getString(R.string.sync_err_invalid_ticket)
        LanSyncErrorCode.EXPIRED_TICKET -> context.getString(R.string.sync_err_expired_ticket)
        LanSyncErrorCode.UNTRUSTED_PEER -> context.getString(R.string.sync_err_untrusted_peer)
        LanSyncErrorCode.CONNECT_TIMEOUT -> context.getString(R.string.sync_err_connect_timeout)
        // Only PROTOCOL_ERROR uses the free-form detail. A null or blank detail falls back to the
        // title itself, which the check below then collapses.
        LanSyncErrorCode.PROTOCOL_ERROR -> detail?.takeIf { it.isNotBlank() } ?: title
    }
    // If the message equals the title, only the title is returned instead of a repeated
    // "title：title". For example, PROTOCOL_ERROR with detail "  " yields just the title, and
    // SELF_PAIR yields the title, then "：", then the self-pair message.
    return if (message == title) title else "$title：$message"
}

@Composable
fun LanSyncDiscoveryPromptHost(
    state: DiscoveryPromptState?,
    onSyncNow: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val haptic = rememberShikeHaptic()
    // Holds the most recent non-null state across recompositions. When state turns null, the
    // exiting card still has something to render during its slide-out instead of going blank at
    // once.
    val lastPrompt = remember { mutableStateOf<DiscoveryPromptState?>(null) }
    if (state != null) {
        lastPrompt.value = state
    }
    // The scrim and the card both follow this flag. The back handler uses it too, so all three
    // appear and disappear together.
    val visible = state != null
    // Only Ask and Result can be dismissed. During Syncing, back presses and scrim taps do
    // nothing, so a running sync cannot be closed from here.
    val allowDismiss = state is DiscoveryPromptState.Ask
        || state is DiscoveryPromptState.Result
    // Rebuilt only when allowDismiss, onDismiss or haptic change. During Syncing it runs but does
    // nothing.
    val handleBack = remember(allowDismiss, onDismiss, haptic) {
        {
            if (allowDismiss) {
                haptic()
                onDismiss()
            }
        }
    }
    // Enabled whenever the prompt is visible, including during Syncing. Back presses are therefore
    // consumed here and never reach the screen underneath while a sync runs.
    BackHandler(enabled = visible, onBack = handleBack)

    Box(modifier = modifier.fillMaxSize()) {
        // Scrim layer: it fades in over 220 ms and out over 180 ms, separately from the card's
        // slide.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(220)),
            exit = fadeOut(tween(180)),
        ) {
            val dismissInteraction = remember { MutableInteractionSource() }
            val dismissClick = remember(allowDismiss, haptic, onDismiss) {
                {
                    if (allowDismiss) {
                        haptic()
                        onDismiss()
                    }
                }
            }
            // Full-screen clickable with no ripple. It takes every tap behind the card, even when
            // dismissal is not allowed, so the screen beneath cannot be touched while the prompt
            // shows.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.28f))
                    .clickable(
                        interactionSource = dismissInteraction,
                        indication = null,
                        onClick = dismissClick,
                    ),
            )
        }

        // A damping ratio below 1 lets the entering card overshoot slightly before settling. The
        // exit uses a plain 200 ms tween instead.
        val enterSpring = spring<IntOffset>(
            dampingRatio = 0.86f,
            stiffness = 400f,
        )
        // Offset in pixels from the card's final position, shared by enter and exit. A 300 px tall
        // card starts and ends 300 / 2 + 48 = 198 px lower. It is remembered so both transitions
        // keep the same lambda instance.
        val slideDownOffset = remember { { fullHeight: Int -> fullHeight / 2 + 48 } }
        val enterTransition = slideInVertically(
            animationSpec = enterSpring,
            initialOffsetY = slideDownOffset,
        ) + fadeIn(animationSpec = tween(220))
        val exitTransition = slideOutVertically(
            animationSpec = tween(200),
            targetOffsetY = slideDownOffset,
        ) + fadeOut(animationSpec = tween(180))

        // The card sits at the bottom centre above the navigation bar, with 16 dp margins, and its
        // width is capped at 392 dp so it stays narrow on wide screens.
        AnimatedVisibility(
            visible = visible,
            enter = enterTransition,
            exit = exitTransition,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .widthIn(max = 392.dp)
                .fillMaxWidth(),
        ) {
            // Draws nothing if no prompt has ever been shown. Otherwise it renders the remembered
            // state, which matters while exiting, when the incoming state is already null.
            val current = lastPrompt.value ?: return@AnimatedVisibility
            val shape = RoundedCornerShape(24.dp)
            val cardInteraction = remember { MutableInteractionSource() }
            // 吞掉卡片上的点击，避免穿透到遮罩
            val absorbClick = remember { {} }
            // The clickable below has no ripple, and the shadow uses the theme's soft shadow color
            // for both ambient and spot light.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 14.dp,
                        shape = shape,
                        ambientColor = colors.softShadow,
                        spotColor = colors.softShadow,
                    )
                    .clickable(
                        interactionSource = cardInteraction,
                        indication = null,
                        onClick = absorbClick,
                    ),
                shape = shape,
                color = colors.card,
                border = BorderStroke(1.dp, colors.line),
            ) {
                // The host's onSyncNow becomes the Ask card's sync action. Only the Ask layout
                // receives it.
                LanSyncDiscoveryPromptContent(
                    state = current,
                    colors = colors,
                    typography = typography,
                    context = context,
                    haptic = haptic,
                    onDismiss = onDismiss,
                    onSync = onSyncNow,
                )
            }
        }
    }
}

@Composable
private fun LanSyncDiscoveryPromptContent(
    state: DiscoveryPromptState,
    colors: ZhengdianColors,
    typography: ShikeTypography,
    context: Context,
    haptic: () -> Unit,
    onDismiss: () -> Unit,
    onSync: () -> Unit,
) {
    // Maps each state to a layout. For Result, errorMessage is the error code's name only when
    // isError is true. If isError is false or errorCode is null, it is null and the card renders
    // as a non-failure. deviceNotFound is always false from here, so the result card never uses
    // the pairing titles on this path.
    when (state) {
        is DiscoveryPromptState.Ask -> AskContent(
            colors = colors,
            typography = typography,
            deviceName = state.peer.deviceName,
            // The prompt only asks about peers that are already paired, so it never saves one.
            saveMode = false,
            haptic = haptic,
            onDismiss = onDismiss,
            onSync = onSync,
        )
        is DiscoveryPromptState.Syncing -> ProgressContent(
            colors = colors,
            typography = typography,
            deviceName = state.peer.deviceName,
            progress = state.progress,
        )
        is DiscoveryPromptState.Result -> ResultContent(
            colors = colors,
            typography = typography,
            context = context,
            deviceName = state.peer.deviceName,
            summary = state.summary,
            errorMessage = state.errorCode?.name.takeIf { state.isError },
            errorCode = state.errorCode,
            errorDetail = state.errorDetail,
            deviceNotFound = false,
            haptic = haptic,
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun AskContent(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    deviceName: String?,
    saveMode: Boolean,
    haptic: () -> Unit,
    onDismiss: () -> Unit,
    onSync: () -> Unit,
) {
    val title = stringResource(
        if (saveMode) R.string.sync_confirm_save_title else R.string.sync_confirm_sync_title,
    )
    // Four cases from two inputs: a named or unnamed device, in save or sync mode. A blank name
    // counts as unnamed, so it never shows up as an empty placeholder.
    val body = when {
        !deviceName.isNullOrBlank() && saveMode ->
            stringResource(R.string.sync_pair_confirm, deviceName)
        !deviceName.isNullOrBlank() ->
            stringResource(R.string.sync_confirm_message, deviceName)
        saveMode ->
            stringResource(R.string.sync_pair_confirm_unnamed)
        else ->
            stringResource(R.string.sync_confirm_unnamed)
    }
    val syncLabel = stringResource(
        if (saveMode) R.string.sync_confirm_save_btn else R.string.sync_confirm_btn,
    )
    // Both button handlers fire the haptic before the callback. They are remembered so that
    // DiscoveryPromptAskBody gets stable lambdas until haptic or a callback changes.
    val onCancel = remember(haptic, onDismiss) {
        {
            haptic()
            onDismiss()
        }
    }
    val onConfirmSync = remember(haptic, onSync) {
        {
            haptic()
            onSync()
        }
    }
    DiscoveryPromptAskBody(
        colors = colors,
        typography = typography,
        title = title,
        body = body,
        syncLabel = syncLabel,
        onCancel = onCancel,
        onSync = onConfirmSync,
    )
}

@Composable
private fun ProgressContent(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    deviceName: String?,
    progress: SyncProgress,
) {
    val stageLabel = syncStageLabel(progress)
    val caption = if (deviceName.isNullOrBlank()) {
        stageLabel
    } else {
        "$deviceName · $stageLabel"
    }

    Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
        Text(
            text = caption,
            style = typography.body,
            color = colors.ink2,
        )
        Spacer(Modifier.height(14.dp))
        // Called without a progress value, so the bar is indeterminate. The blob counts appear
        // only in the caption text from syncStageLabel.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = colors.accent,
            trackColor = colors.accentSoft.copy(alpha = 0.35f),
        )
    }
}

@Composable
private fun ResultContent(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    context: Context,
    deviceName: String?,
    summary: SyncSummary?,
    errorMessage: String?,
    errorCode: LanSyncErrorCode?,
    errorDetail: String?,
    deviceNotFound: Boolean,
    haptic: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Pairing wording depends only on deviceNotFound. The caller in this file always passes false.
    val isPairing = deviceNotFound
    // Failure is decided only by a non-blank errorMessage. errorCode and errorDetail only affect
    // the body text.
    val failed = !errorMessage.isNullOrBlank()
    // Title priority goes: failure first, then a summary with changes, then the no-change title,
    // or the pairing-success title when isPairing is true.
    val title = when {
        failed -> stringResource(
            if (isPairing) R.string.sync_pair_failed_title else R.string.sync_failed_title,
        )
        summary?.hasAnyChanges == true -> stringResource(R.string.sync_done_title)
        else -> stringResource(
            if (isPairing) R.string.sync_pair_success_title else R.string.sync_result_no_change,
        )
    }
    // A failure with a null errorCode is formatted as PROTOCOL_ERROR, so it shows the detail or
    // just the title. A non-null summary, even with no changes, goes through
    // formatSyncSummaryMessage. The device-name messages apply only when there is no summary.
    val body = when {
        failed -> formatSyncFailureMessage(
            context = context,
            isPairing = isPairing,
            errorCode = errorCode ?: LanSyncErrorCode.PROTOCOL_ERROR,
            detail = errorDetail,
        )
        summary != null -> formatSyncSummaryMessage(context, summary)
        !deviceName.isNullOrBlank() -> stringResource(R.string.sync_done_message, deviceName)
        else -> stringResource(R.string.sync_done_message_unnamed)
    }
    val onClose = remember(haptic, onDismiss) {
        {
            haptic()
            onDismiss()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description and repeats the outcome already stated by the title.
        // It turns from a check to a cross, tinted with the error color, only on failure.
        Icon(
            imageVector = if (failed) {
                ShikeIcon.Close
            } else {
                ShikeIcon.Check
            },
            contentDescription = null,
            tint = if (failed) {
                PromptErrorColor
            } else {
                colors.accent
            },
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            style = typography.title,
            color = colors.ink,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = body,
            style = typography.body,
            color = colors.ink2,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // The close button is a clickable Text on an accent background. Its white label is fixed,
        // not taken from the theme's onAccent color.
        Text(
            text = stringResource(R.string.sync_close),
            style = typography.body.copy(fontWeight = FontWeight.SemiBold),
            color = Color.White,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.accent)
                .clickable(onClick = onClose)
                .padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/** The Ask card: title, body, then the cancel and sync buttons side by side. */
@Composable
private fun DiscoveryPromptAskBody(
    colors: ZhengdianColors,
    typography: ShikeTypography,
    title: String,
    body: String,
    syncLabel: String,
    onCancel: () -> Unit,
    onSync: () -> Unit,
) {
    // The cancel and sync buttons are built the same way, with only the label, colors and callback
    // differing. The cancel button uses the theme cell color, and the sync button uses the accent
    // color.
    Column(Modifier.padding(horizontal = 22.dp, vertical = 20.dp)) {
        Text(text = title, style = typography.title, color = colors.ink)
        Spacer(Modifier.height(8.dp))
        Text(text = body, style = typography.body, color = colors.ink2)
        Spacer(Modifier.height(18.dp))
        // Both buttons get weight 1f, so they split the row width evenly minus the 10 dp gap,
        // whatever their label lengths.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The cancel label comes from the update_later string, and tapping it runs the
            // haptic-wrapped dismiss built in AskContent.
            Text(
                text = stringResource(R.string.update_later),
                style = typography.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.cell)
                    .clickable(onClick = onCancel)
                    .padding(vertical = 12.dp),
            )
            // The confirm label comes from the caller, so it reads as save or sync depending on
            // saveMode.
            Text(
                text = syncLabel,
                style = typography.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.onAccent,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.accent)
                    .clickable(onClick = onSync)
                    .padding(vertical = 12.dp),
            )
        }
    }
}
