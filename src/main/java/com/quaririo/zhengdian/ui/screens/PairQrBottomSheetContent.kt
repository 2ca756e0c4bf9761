/*
 * Builds the body of a modal bottom sheet that shows a pairing ticket as a QR code. It has a
 * cancel button over a centered title, an instruction, the QR panel, a hint, and two buttons that
 * copy the ticket or ask for a new one. The caller owns the ticket, the rendered bitmap and the
 * copied flag, and this code reports actions only through the callbacks. The copied flag is shared
 * state: the copy button sets it true, which swaps that button's label, and the regenerate button
 * sets it back to false.
 */
package com.quaririo.zhengdian.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.ActivePairingTicket
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/**
 * As an extension on ColumnScope, this must be called from inside a column's content, such as the
 * sheet's content lambda. It writes to copied but never creates the state, so the caller decides
 * how long the flag lives.
 */
@Composable
internal fun ColumnScope.PairQrBottomSheetContent(
    onDismiss: () -> Unit,
    typography: ShikeTypography,
    colors: ZhengdianColors,
    ticket: ActivePairingTicket?,
    qrBitmap: Bitmap?,
    copied: MutableState<Boolean>,
    onCopyTicket: (String) -> Unit,
    onRegenerate: () -> Unit
) {
    // Runs before any layout, with the negation of the dark-theme flag, so the argument is true in
    // light theme and false in dark theme.
    ConfigureModalBottomSheetWindow(!ZhengdianTheme.isDark)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A Box lets the two children overlap. The cancel button sits at the start, and the title
        // is centered on the full row width rather than on the space left after the button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterStart)
            ) {
                PairQrCancelLabel(typography, colors).run { invoke() }
            }
            Text(
                text = stringResource(R.string.sync_pair_sheet_title),
                style = typography.sectionTitle,
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.sync_pair_qr_instruction),
                style = typography.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                color = colors.inkDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            // One shape is used for both the shadow and the surface, so the shadow outline matches
            // the surface's rounded corners.
            val qrCorner = RoundedCornerShape(20.dp)
            // The visible shadow comes from the modifier and uses the theme's softShadow colors.
            // Setting shadowElevation to 0 keeps the Surface from drawing a second shadow. The
            // background is a fixed color literal, so it does not follow the theme.
            Surface(
                modifier = Modifier
                    .size(256.dp)
                    .shadow(
                        elevation = 10.dp,
                        shape = qrCorner,
                        ambientColor = colors.softShadow,
                        spotColor = colors.softShadow
                    ),
                shape = qrCorner,
                color = Color(0xFFFBF4E6),
                shadowElevation = 0.dp
            ) {
                // The content fills the 256dp square minus 14dp of padding on each side, so a QR
                // image is drawn at 228dp.
                QrCodeContent(ticket, colors, qrBitmap, typography)
            }
            Text(
                text = stringResource(R.string.sync_pair_qr_ttl_hint),
                style = typography.caption,
                color = colors.inkFaint,
                textAlign = TextAlign.Center
            )
            // Both buttons share this shape, and weight(1f) on each splits the row into two equal
            // halves with a 12dp gap between them.
            val btnShape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The button is disabled while ticket is null, and onClick also checks
                // ticket?.let, so a null ticket never sets copied or calls onCopyTicket. The flag
                // is set before the callback runs.
                Button(
                    onClick = {
                        ticket?.let {
                            copied.value = true
                            onCopyTicket(it.ticketString)
                        }
                    },
                    enabled = ticket != null,
                    shape = btnShape,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = colors.onAccent,
                        disabledContainerColor = colors.accent.copy(alpha = 0.45f),
                        disabledContentColor = colors.onAccent.copy(alpha = 0.7f)
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
                ) {
                    CopyButtonLabel(typography, copied)
                }
                // This button stays enabled even with no ticket. Resetting copied returns the copy
                // button's label to its normal text for the next ticket.
                Button(
                    onClick = {
                        copied.value = false
                        onRegenerate()
                    },
                    shape = btnShape,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.cell,
                        contentColor = colors.ink
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
                ) {
                    RegenerateButtonLabel(typography)
                }
            }
        }
    }
}

/** The ticket's QR image; a spinner until a ticket exists, its text if it can't be drawn. */
@Composable
private fun QrCodeContent(
    ticket: ActivePairingTicket?,
    colors: ZhengdianColors,
    qrBitmap: Bitmap?,
    typography: ShikeTypography,
) {
    // The order of the branches decides the display. A non-null bitmap always wins, even if ticket
    // is null. The spinner shows only when both are null. A ticket without a bitmap shows its raw
    // ticketString as caption text.
    Box(modifier = Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.Center) {
        when {
            // The image reuses the sheet title as its accessibility description.
            qrBitmap != null -> Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.sync_pair_sheet_title),
                modifier = Modifier.fillMaxSize(),
            )
            ticket == null -> CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp)
            else -> Text(ticket.ticketString, style = typography.caption, color = colors.inkDim)
        }
    }
}

/**
 * The label reads copied.value during composition, so a change to the flag recomposes it. It keeps
 * showing the copied text until onRegenerate's click or the caller sets the flag to false.
 */
@Composable
private fun RowScope.CopyButtonLabel(typography: ShikeTypography, copied: MutableState<Boolean>) {
    Text(
        stringResource(if (copied.value) R.string.sync_ticket_copied else R.string.sync_copy_ticket),
        style = typography.cta,
        maxLines = 1,
    )
}

/**
 * Shows a single line in the cta style, matching the copy button's label.
 */
@Composable
private fun RowScope.RegenerateButtonLabel(typography: ShikeTypography) {
    Text(stringResource(R.string.sync_regenerate_qr), style = typography.cta, maxLines = 1)
}
