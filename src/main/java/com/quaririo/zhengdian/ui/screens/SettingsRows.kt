/*
 * Shared building blocks for the settings screen, all drawn with ZhengdianTheme colors and type.
 * SettingsGroup is the rounded card that holds SettingsLabel headings and rows. SettingsRow is the
 * base layout. SettingsSwitchRow and SettingsDropdownRow only fill its onClick and right slot, and
 * SettingsArrow is one of the things placed in that slot. SettingsDropdownRow is the only one that
 * keeps state of its own: whether its menu is open. Everything else, including SkButton.SegCell
 * and AppIconPicker, shows what the caller passes and reports taps through callbacks.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.data.prefs.AppIconOption
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme

/** 设置页的卡片分组：圆角卡片里竖排各行。 */
@Composable
internal fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    // The outer padding comes before clip, so the margin stays outside the card. Background comes
    // after clip, so the fill follows the 18dp corners. If background came before clip, the
    // corners would render square. The last 6dp padding sits inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, bottom = 18.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(ZhengdianTheme.colors.card)
            .padding(vertical = 6.dp),
        content = content,
    )
}

/** 分组内的小节标题。 */
@Composable
internal fun SettingsLabel(text: String) {
    // The 18dp side padding matches SettingsRow's horizontal padding, so headings line up with row
    // titles.
    Text(
        text = text,
        style = ZhengdianTheme.typography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
        color = ZhengdianTheme.colors.inkDim,
        modifier = Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 4.dp),
    )
}

/** 设置行：图标、标题与副标题，右侧槽位；有 onClick 时整行可点。 */
@Composable
internal fun SettingsRow(
    title: String,
    leadingIcon: ImageVector? = null,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    right: @Composable () -> Unit = {},
    anchorStart: Boolean = false,
    contentBelow: @Composable () -> Unit = {},
    showSep: Boolean = true,
) {
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    // Stacks three parts in order: the row itself, the optional contentBelow, and the divider.
    Column(Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the touch area and ripple include the 12/18dp
        // padding. With no onClick the plain Modifier is used, and the row takes no clicks at all.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = if (anchorStart) Alignment.Top else Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.inkDim)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the title column all the width the icon and the right slot leave
            // over, which pushes right() against the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = typography.body.copy(fontSize = 15.sp), color = colors.ink)
                if (subtitle != null) {
                    Text(subtitle, style = typography.caption, color = colors.inkFaint)
                }
            }
            // right() is called inside the Row, so several items emitted there, such as the
            // dropdown's value text and arrow, lay out side by side.
            right()
        }
        // contentBelow sits outside the clickable Row, so taps on it never reach onClick, and it
        // is drawn above the divider.
        contentBelow()
        // The divider is drawn under the row unless showSep is false, and is inset 18dp on both
        // sides.
        if (showSep) {
            HorizontalDivider(Modifier.padding(horizontal = 18.dp), color = colors.line)
        }
    }
}

/** 行尾的箭头。 */
@Composable
internal fun SettingsArrow() {
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = ZhengdianTheme.colors.inkFaint,
    )
}

/** 带开关的设置行。 */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    subtitle: String?,
    leadingIcon: ImageVector?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = ZhengdianTheme.colors
    // Both tap paths report the new value: a tap on the row sends !checked, and the Switch sends
    // its own new value. For example, with checked = false, either tap calls
    // onCheckedChange(true). Neither path stores the value here, so the switch only moves once the
    // caller passes the new checked back in.
    SettingsRow(
        title = title,
        leadingIcon = leadingIcon,
        subtitle = subtitle,
        onClick = { onCheckedChange(!checked) },
        right = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(checkedTrackColor = colors.accent, checkedThumbColor = colors.onAccent),
            )
        },
    )
}

/** 点开后列出选项的设置行；每个选项是「标签 to 动作」。 */
@Composable
internal fun SettingsDropdownRow(
    leadingIcon: ImageVector?,
    title: String,
    selection: String,
    options: List<Pair<String, () -> Unit>>,
) {
    // Plain remember, so the open state lasts only while this row stays in the composition.
    var expanded by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu the row's bounds to anchor to.
    Box {
        SettingsRow(
            title = title,
            leadingIcon = leadingIcon,
            onClick = { expanded = true },
            right = {
                Text(selection, style = ZhengdianTheme.typography.caption, color = ZhengdianTheme.colors.inkDim)
                SettingsArrow()
            },
        )
        // A tap outside the menu or the back key triggers onDismissRequest, which closes it.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before running its action. The row does not change
            // selection itself, so the caller must pass the new label. Duplicate labels show up as
            // separate items.
            options.forEach { (label, action) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        action()
                    },
                )
            }
        }
    }
}

/** 设置页的按钮样式。 */
internal object SkButton {
    /** 分段选择中的一格：选中时填充强调色。 */
    @Composable
    fun SegCell(
        label: String,
        selected: Boolean,
        onClick: () -> Unit,
        shape: Shape,
        modifier: Modifier = Modifier,
    ) {
        val colors = ZhengdianTheme.colors
        // The shape comes from the caller, so the cell does not choose its own corners. clip comes
        // before background so the accent or cell fill follows that shape. clickable comes before
        // padding so the 10dp vertical padding is part of the touch area.
        Box(
            modifier = modifier
                .clip(shape)
                .background(if (selected) colors.accent else colors.cell)
                .clickable(onClick = onClick)
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // When selected, the label switches to onAccent so it stays readable on the accent
            // fill.
            Text(
                label,
                style = ZhengdianTheme.typography.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                color = if (selected) colors.onAccent else colors.ink,
            )
        }
    }
}

/** 应用图标选择：每个图标一格预览，当前图标加描边。 */
@Composable
internal fun AppIconPicker(
    currentIconKey: AppIconOption,
    onSelect: (AppIconOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZhengdianTheme.colors
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Options are split into rows of four. With six options, the second row holds two, and
        // SpaceBetween pushes those two to the far left and right edges, so a short last row does
        // not line up with the columns above it.
        AppIconOption.entries.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                row.forEach { option ->
                    val selected = option == currentIconKey
                    // The whole preview-plus-label column is clickable. onSelect is called even
                    // for the icon that is already current.
                    Column(
                        modifier = Modifier.clickable { onSelect(option) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Both states draw a 2dp border in the same 12dp shape as the clip; only
                        // its color changes, transparent when the icon is not selected.
                        Image(
                            painter = painterResource(option.previewRes),
                            contentDescription = null,
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .border(2.dp, if (selected) colors.accent else Color.Transparent, RoundedCornerShape(12.dp)),
                        )
                        Text(
                            stringResource(option.labelRes),
                            style = ZhengdianTheme.typography.caption.copy(fontSize = 11.sp),
                            color = if (selected) colors.accent else colors.inkDim,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
