/*
 * Draws the entry detail top bar: the entry title, a back arrow, a share action, and an overflow
 * menu with edit, copy text and delete. The bar keeps no state of its own. It reads the entry
 * through entryState and reports actions by writing the caller's MutableState flags for the share
 * sheet, the menu and the delete dialog, or by calling onBack and onEdit. The caller therefore
 * owns what those flags show. Every tap except back fires triggerHaptic first, and dismissing the
 * menu does not.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntryDetailTopAppBar(
    colors: ZhengdianColors,
    fallbackTitle: String,
    typography: ShikeTypography,
    entryState: State<EntryWithPhotos?>,
    onBack: () -> Unit,
    triggerHaptic: () -> Unit,
    showShareSheet: MutableState<Boolean>,
    moreMenuExpanded: MutableState<Boolean>,
    onEdit: () -> Unit,
    destructiveColor: Color,
    showDeleteDialog: MutableState<Boolean>
) {
    // The title shows fallbackTitle while the entry is still null, and otherwise whatever
    // displayTitle gives for that fallback. Zero window insets mean the bar adds no system-bar
    // padding of its own.
    TopAppBar(
        title = {
            Text(
                text = entryState.value?.displayTitle(fallbackTitle) ?: fallbackTitle,
                style = typography.headline
            )
        },
        navigationIcon = {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .size(28.dp)
                    .zdClickable(onClick = onBack),
                tint = colors.ink
            )
        },
        actions = {
            Icon(
                Icons.Filled.Share,
                contentDescription = "分享",
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .size(26.dp)
                    .zdClickable { triggerHaptic(); showShareSheet.value = true },
                tint = colors.ink
            )

            Box {
                // The surrounding Box anchors the dropdown to this icon, so the menu opens from
                // the more button.
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .size(26.dp)
                        .zdClickable { triggerHaptic(); moreMenuExpanded.value = true },
                    tint = colors.ink
                )
                // The menu is visible exactly while moreMenuExpanded is true. Tapping outside or
                // pressing back clears the flag, and each item also clears it before acting.
                DropdownMenu(
                    expanded = moreMenuExpanded.value,
                    onDismissRequest = { moreMenuExpanded.value = false }
                ) {
                    // The flag is cleared before onEdit runs, so the menu is already closed
                    // whatever onEdit does next.
                    DropdownMenuItem(
                        text = { Text("编辑", style = typography.body, color = colors.ink) },
                        onClick = { triggerHaptic(); moreMenuExpanded.value = false; onEdit() },
                        leadingIcon = { Icon(Icons.Filled.Edit, null, tint = colors.ink) }
                    )
                    // Nothing is copied while the entry is still null, and only the entry's text
                    // field goes to the clipboard.
                    DropdownMenuItem(
                        text = { Text("复制文字", style = typography.body, color = colors.ink) },
                        onClick = {
                            triggerHaptic(); moreMenuExpanded.value = false
                            entryState.value?.let { e -> copyToClipboard(e.entry.text) }
                        },
                        leadingIcon = { Icon(Icons.Filled.ContentCopy, null, tint = colors.ink) }
                    )
                    // The divider separates delete from the two non-destructive items.
                    HorizontalDivider(color = colors.inkHairline)
                    // Deletion does not happen here. The item only sets showDeleteDialog, which
                    // leaves the removal to whatever the caller shows for that flag.
                    DropdownMenuItem(
                        text = { Text("删除", style = typography.body, color = destructiveColor) },
                        onClick = { triggerHaptic(); moreMenuExpanded.value = false; showDeleteDialog.value = true },
                        leadingIcon = { Icon(Icons.Filled.Delete, null, tint = destructiveColor) }
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = colors.paper.copy(alpha = 0.94f),
            titleContentColor = colors.ink
        ),
        windowInsets = WindowInsets(0, 0, 0, 0)
    )
}
