/*
 * Builds the entries of a sticker's adjust dropdown: re-recognize, an optional manual crop,
 * replace, then a divider and a remove entry drawn in the destructive color. The caller owns the
 * shared menuExpanded state, and each click lambda writes false to it before invoking the matching
 * callback. Manual crop is composed only when canManualCrop is true, so the menu shows three or
 * four entries.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.ui.unit.dp

import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

// Each item closes the menu before running its action.
@Composable
internal fun ColumnScope.StickerAdjustMenuPillDropdownContent(
    onRerecognize: () -> Unit,
    canManualCrop: Boolean,
    onManualCrop: () -> Unit,
    onReplace: () -> Unit,
    colors: ZhengdianColors,
    onRemove: () -> Unit,
    typography: ShikeTypography,
    menuExpanded: MutableState<Boolean>,
    destructiveColor: Color,
) {
    // The remember is keyed on the callback, so the wrapping lambda is reused across
    // recompositions and rebuilt only when the caller passes a different onRerecognize instance.
    val rerecognizeOnClick =
        remember(onRerecognize) {
            {
                menuExpanded.value = false
                onRerecognize()
            }
        }
    DropdownMenuItem(
        text = { StickerRerecognizeLabel(typography, colors) },
        onClick = rerecognizeOnClick,
        leadingIcon = { StickerAutoAwesomeIcon(colors) },
    )
    // When canManualCrop is false the crop entry is not composed at all rather than shown
    // disabled, and its remembered lambda leaves the composition and is built again when the flag
    // turns true.
    if (canManualCrop) {
        val cropOnClick =
            remember(onManualCrop) {
                {
                    menuExpanded.value = false
                    onManualCrop()
                }
            }
        DropdownMenuItem(
            text = {
                Text(
                    text = stringResource(R.string.action_manual_crop),
                    style = typography.body,
                    color = colors.ink,
                )
            },
            onClick = cropOnClick,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Crop,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.ink,
                )
            },
        )
    }
    // The replace entry uses the same ink color and 18dp icon size as the crop entry, so the two
    // middle items look alike.
    val replaceOnClick =
        remember(onReplace) {
            {
                menuExpanded.value = false
                onReplace()
            }
        }
    DropdownMenuItem(
        text = {
            Text(
                text = stringResource(R.string.action_replace_sticker),
                style = typography.body,
                color = colors.ink,
            )
        },
        onClick = replaceOnClick,
        leadingIcon = {
            Icon(
                imageVector = Icons.Outlined.PhotoCamera,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.ink,
            )
        },
    )
    // The divider sets the remove entry apart from the non-destructive actions above it, with 4dp
    // of vertical padding and the line color at 65% alpha.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        color = colors.line.copy(alpha = 0.65f),
    )
    val removeOnClick =
        remember(onRemove) {
            {
                menuExpanded.value = false
                onRemove()
            }
        }
    // Remove is the only entry that uses destructiveColor for both its label and its icon.
    DropdownMenuItem(
        text = { StickerRemoveLabel(typography, destructiveColor) },
        onClick = removeOnClick,
        leadingIcon = { StickerDeleteIcon(destructiveColor) },
    )
}

