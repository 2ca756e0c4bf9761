/*
 * Builds the entries of a pickup-mode dropdown: a first entry that clears the mode, then one entry
 * per PickupMode value. Each entry reports its choice through onPickupModeChange and then closes
 * the menu by writing false into the caller's showModeMenu state.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

@Composable
fun CupVoucherModeMenu(
        colors: ZhengdianColors,
        pickupMode: PickupMode,
        onPickupModeChange: (PickupMode?) -> Unit,
        showModeMenu: MutableState<Boolean>,
) {
    // Passing null lets the caller clear the mode, even though the pickupMode shown here is never
    // null.
    DropdownMenuItem(
            text = { ModeMenuNoneText(colors) },
            onClick = {
                onPickupModeChange(null)
                showModeMenu.value = false
            },
    )
    // Entries follow the declaration order of PickupMode, and the one equal to pickupMode gets
    // accent colour and semi-bold weight.
    PickupMode.entries.forEach { m ->
        DropdownMenuItem(
                text = {
                    Text(
                            stringResource(m.labelRes),
                            color = if (pickupMode == m) colors.accent else colors.ink,
                            fontWeight =
                                    if (pickupMode == m) FontWeight.SemiBold
                                    else FontWeight.Normal,
                    )
                },
                onClick = {
                    onPickupModeChange(m)
                    showModeMenu.value = false
                },
        )
    }
}
