/*
 * Renders the add/edit entry sheet in one of two modes: an expanded full form or a compact quick
 * form, both seeded once from an AddEntrySession. Title, note, pickup code and pickup brand live
 * in remembered local state and are handed to whichever mode is shown, together with change
 * callbacks that write back into that state. The session's quick tag decides which rows the quick
 * form shows. Asking to expand from quick mode gives haptic feedback and then passes the session
 * to AddEntryHandle.onExpandRequest.
 */
package com.quaririo.zhengdian.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.AddEntrySession
import com.quaririo.zhengdian.ui.theme.LocalShikePalette
import com.quaririo.zhengdian.ui.theme.LocalShikeTypography
import com.quaririo.zhengdian.ui.theme.LocalZhengdianColors

/**
 * 新增/编辑记录屏幕内容
 */
@Composable
fun AddEditEntryScreen(
  initialSession: AddEntrySession,
  triggerHaptic: () -> Unit,
  onBack: () -> Unit,
) {
  // Theme values are read from composition locals; only isDark from the palette is passed on to
  // child composables.
  val colors = LocalZhengdianColors.current
  val focusManager = LocalFocusManager.current
  val typography = LocalShikeTypography.current
  val p = LocalShikePalette.current
  val isDark = p.isDark

  // 快速模式状态
  val quickTag = initialSession.lastQuickTag
  // These remember calls have no keys, so every field is taken from initialSession on first
  // composition only; passing a different session later does not reset them.
  var isExpanded by remember { mutableStateOf(initialSession.isExpanded) }
  // The starting title depends on the mode: expanded uses session.title, quick uses
  // lastQuickTitle. For example, with isExpanded false and lastQuickTitle "tea", the quick field
  // opens showing "tea".
  var title by remember {
    mutableStateOf(if (initialSession.isExpanded) initialSession.title else initialSession.lastQuickTitle)
  }
  var note by remember { mutableStateOf(initialSession.note) }
  // A drink entry starts from drinkPickupCode; every other entry starts from the general
  // pickupCode.
  var pickupCode by remember {
    mutableStateOf(if (initialSession.isDrinkEntry) initialSession.drinkPickupCode else initialSession.pickupCode)
  }
  // Only the "饮品" tag takes the drink brand; "外卖" and every other tag, including null-like or
  // unknown tags, take the takeout brand.
  var pickupBrand by remember {
    mutableStateOf(
      when (initialSession.lastQuickTag) {
        "饮品" -> initialSession.drinkPickupBrand
        "外卖" -> initialSession.takeoutPickupBrand
        else -> initialSession.takeoutPickupBrand
      }
    )
  }

  // 跟踪用户是否编辑过
  var userEditedTitle by remember { mutableStateOf(false) }
  // These flags are set from the change callbacks; the note has no such flag.
  var userEditedPickupCode by remember { mutableStateOf(false) }
  var userEditedPickupBrand by remember { mutableStateOf(false) }

  // UI 状态
  var pickupCodeFocused by remember { mutableStateOf(false) }
  var showQuickBrandMenu by remember { mutableStateOf(false) }
  // Only the takeout and drink tags show the pickup code and brand row.
  val showPickupFields = quickTag == "外卖" || quickTag == "饮品"
  // The drink-specific title hint applies only in quick mode with the drink tag.
  val showQuickDrinkUI = quickTag == "饮品" && !isExpanded
  // 初始标签为饮品时不显示备注
  val initialDrinkTag = initialSession.lastQuickTag == "饮品"

  // 触感反馈后展开完整表单
  fun expandQuickForm() {
    // Haptic feedback fires before the expand request is handed on.
    triggerHaptic()
    AddEntryHandle.onExpandRequest(initialSession)
  }

  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    // The mode is chosen from isExpanded, which starts from the session value.
    if (isExpanded) {
      // 展开模式
      AddEditEntryExpandedMode(
        initialSession = initialSession,
        title = title,
        onTitleChange = { title = it; userEditedTitle = true },
        note = note,
        onNoteChange = { note = it },
        pickupBrand = pickupBrand,
        onPickupBrandChange = { pickupBrand = it; userEditedPickupBrand = true },
        pickupCode = pickupCode,
        onPickupCodeChange = { pickupCode = it },
        isDark = isDark,
        onBack = onBack,
      )
    } else {
      // 快速模式
      AddEditEntryQuickMode(
        quickTag = quickTag,
        onExpand = ::expandQuickForm,
      ) {
        // Size changes animate with CompactSheetSizeSpring, so the sheet height follows rows as
        // they appear or disappear.
        Column(
          modifier = Modifier
            .padding(horizontal = 14.dp)
            .animateContentSize(CompactSheetSizeSpring)
        ) {
          // 取餐码与品牌（外卖、饮品）
          AnimatedVisibility(
            visible = showPickupFields,
            enter = fadeIn(tween(220)) +
              expandVertically(CompactSheetSizeSpring, expandFrom = Alignment.Top),
            exit = fadeOut(tween(160)) +
              shrinkVertically(spring(dampingRatio = 0.88f, stiffness = 400f), shrinkTowards = Alignment.Top),
          ) {
            // Both pickup callbacks mark the user-edited flag before storing the new value; onDone
            // only clears focus.
            CompactPickupFields(
              colors = colors,
              typography = typography,
              isDark = isDark,
              pickupCode = pickupCode,
              onPickupCodeChange = { userEditedPickupCode = true; pickupCode = it },
              pickupCodeFocused = pickupCodeFocused,
              onPickupCodeFocusedChange = { pickupCodeFocused = it },
              onDone = { focusManager.clearFocus() },
              pickupBrand = pickupBrand,
              onPickupBrandChange = { userEditedPickupBrand = true; pickupBrand = it },
              showBrandMenu = showQuickBrandMenu,
              onShowBrandMenuChange = { showQuickBrandMenu = it },
            )
          }

          // 标题
          Box(
            modifier = Modifier
              .fillMaxWidth()
              .padding(vertical = 11.dp),
            contentAlignment = Alignment.CenterStart
          ) {
            // The hint is drawn only while the title is empty. The text field comes later in the
            // same Box, so it is drawn over the hint at the same start alignment.
            if (title.isEmpty()) {
              // The hint crossfades between the drink and generic strings over 200 ms whenever
              // showQuickDrinkUI changes.
              Crossfade(
                targetState = showQuickDrinkUI,
                animationSpec = tween(200),
                label = "compactTitleHint"
              ) { drinkHint ->
                Text(
                  text = stringResource(if (drinkHint) R.string.hint_drink_title else R.string.hint_title),
                  color = colors.inkFaint,
                  style = typography.body,
                )
              }
            }
            // The title is kept to one line; any edit marks it as user-edited.
            BasicTextField(
              value = title,
              onValueChange = {
                userEditedTitle = true
                title = it
              },
              modifier = Modifier.fillMaxWidth(),
              textStyle = typography.body.copy(color = colors.ink),
              singleLine = true,
              cursorBrush = SolidColor(colors.accent),
            )
          }

          // 备注
          if (!initialDrinkTag) {
            // The divider appears only together with the note row, separating it from the title.
            HorizontalDivider(color = colors.line)
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 11.dp),
              contentAlignment = Alignment.CenterStart
            ) {
              // The note uses the same overlay pattern as the title: a hint under an empty field.
              if (note.isEmpty()) {
                Text(
                  text = stringResource(R.string.hint_note),
                  color = colors.inkFaint,
                  style = typography.body,
                )
              }
              // The note field starts at one line and grows to at most three before it stops
              // growing.
              BasicTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = typography.body.copy(color = colors.ink),
                singleLine = false,
                maxLines = 3,
                minLines = 1,
                cursorBrush = SolidColor(colors.accent),
              )
            }
          }
        }
      }
    }
  }
}
