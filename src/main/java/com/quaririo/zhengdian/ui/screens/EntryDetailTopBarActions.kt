/*
 * Renders the top-bar actions of an entry detail screen: a share button and an overflow menu with
 * edit and delete items. Nothing shows until an entry has loaded. The caller owns all UI state as
 * MutableState flags, and these controls only flip them: share sets showShareSheet, the overflow
 * button sets moreMenuExpanded, and delete sets showDeleteDialog. The caller reacts to those
 * flags. Every button and menu item click calls triggerHaptic.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * Extends RowScope so it can be placed directly in a top app bar's actions slot. Colours and
 * typography are passed in rather than read here.
 */
@Composable
internal fun RowScope.DetailTopBarActions(
    entryState: State<EntryWithPhotos?>,
    showShareSheet: MutableState<Boolean>,
    moreMenuExpanded: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    onEdit: () -> Unit,
    triggerHaptic: () -> Unit,
    colors: ZhengdianColors,
    typography: ShikeTypography,
    destructiveColor: Color,
) {
    // While the entry is null (still loading or missing), no actions are emitted, so share, edit
    // and delete cannot target an absent entry.
    if (entryState.value != null) {
        IconButton(onClick = { triggerHaptic(); showShareSheet.value = true }) {
            ActionIcon(
                drawableRes = R.drawable.ic_detail_share,
                tint = colors.ink,
            )
        }
        // The Box gives the DropdownMenu an anchor, so the menu opens at the overflow button
        // rather than elsewhere in the row.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { triggerHaptic(); moreMenuExpanded.value = true }) {
                ActionIcon(
                    drawableRes = R.drawable.ic_detail_more,
                    tint = colors.ink,
                )
            }
            // Visibility follows the shared moreMenuExpanded flag. Tapping outside or pressing
            // back clears it through onDismissRequest.
            DropdownMenu(
                expanded = moreMenuExpanded.value,
                onDismissRequest = { moreMenuExpanded.value = false },
                containerColor = colors.card,
            ) {
                // The menu is closed before onEdit runs, so it is not left open behind whatever
                // the edit action shows.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.action_edit), color = colors.ink, style = typography.body) },
                    onClick = {
                        moreMenuExpanded.value = false
                        triggerHaptic()
                        onEdit()
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = colors.ink,
                        )
                    },
                )
                // Delete only closes the menu and raises showDeleteDialog. It removes nothing
                // itself, so the caller's dialog acts as the confirmation step.
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(R.string.action_delete),
                            color = destructiveColor,
                            style = typography.body,
                        )
                    },
                    onClick = {
                        moreMenuExpanded.value = false
                        triggerHaptic()
                        showDeleteDialog.value = true
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.DeleteOutline,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = destructiveColor,
                        )
                    },
                )
            }
        }
    }
}

/** 顶栏按钮里的图标，取自 drawable 资源。 */
@Composable
private fun ActionIcon(
    drawableRes: Int,
    tint: Color,
) {
    // contentDescription is null, so the enclosing IconButton carries no accessibility label from
    // this icon.
    Icon(
        painter = painterResource(drawableRes),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = tint,
    )
}
