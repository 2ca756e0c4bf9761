package com.quaririo.zhengdian.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupCode
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Sticker-style card for one cup entry: pickup code, mode, brand, drink name, specs, store and time.
@Composable
internal fun CupStickerNoteCard(photos: EntryWithPhotos, fallbackCode: String, isDark: Boolean, onClick: () -> Unit) {
  val c = ZhengdianTheme.colors
  val type = ZhengdianTheme.typography
  // The zone is captured once per composition. The locale is read on every recomposition, so a
  // locale change re-keys the formatter.
  val zone = remember { ZoneId.systemDefault() }
  val locale = Locale.getDefault()

  // A null or blank pickup code uses fallbackCode, so the header never renders empty.
  val code = photos.entry.pickupCode?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackCode
  // The "#" prefix is added only when PickupCode.wallNumber accepts the code. Any other code,
  // including the fallback, is shown exactly as given.
  val displayCode = if (PickupCode.wallNumber(code) != null) "#$code" else code
  val items = photos.pickupSpecItems
  val brand = photos.pickupBrandValue
  val brandShort = brand?.labelRes?.let { stringResource(it) }
  val note = resolveCupDrinkName(photos, brandShort)

  // The formatted date is recomputed only when the timestamp, locale or zone changes. It uses a
  // medium date and a short time in the current locale.
  val dateTimeText = remember(photos.entry.datetime, locale, zone) {
    Instant.ofEpochMilli(photos.entry.datetime).atZone(zone).format(
      DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale),
    )
  }

  // One shape drives the shadow, border, clip and Surface so their corners match. Clipping before
  // clickable keeps the ripple inside the rounded corners.
  val shape = RoundedCornerShape(14.dp)
  Surface(
    modifier = Modifier
      .widthIn(max = 320.dp)
      .fillMaxWidth()
      .shadow(elevation = 4.dp, shape = shape, ambientColor = c.softShadow, spotColor = c.softShadow)
      .border(0.8.dp, c.line.copy(alpha = 0.6f), shape)
      .clip(shape)
      .clickable(onClick = onClick),
    shape = shape,
    color = c.card,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Monospace with tabular figures keeps every digit the same width, so codes of equal
        // length line up across cards.
        Text(
          displayCode,
          color = c.ink,
          maxLines = 1,
          style = type.mealTitle.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace,
            fontFeatureSettings = "tnum",
          ),
        )
        // The mode badge is shown only when the entry has a pickup mode.
        val modeLabel = photos.pickupModeValue?.let { stringResource(it.labelRes) }
        if (modeLabel != null) {
          Text(
            modeLabel,
            color = c.onAccent,
            modifier = Modifier
              .clip(RoundedCornerShape(5.dp))
              .background(c.accent)
              .padding(horizontal = 7.dp, vertical = 2.5.dp),
            maxLines = 1,
            style = type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
          )
        }
        // This pushes the brand block and the arrow to the end of the header row.
        Spacer(Modifier.weight(1f))
        // The brand dot and label appear only when a brand is set and its label resource resolved.
        if (brand != null && brandShort != null) {
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
          ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(brandBadgeColor(brand, isDark)))
            Text(
              brandShort,
              color = c.inkDim,
              style = type.caption.copy(fontWeight = FontWeight.Medium),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
        }
        // The arrow is decorative. The whole card is the click target.
        Icon(
          imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
          contentDescription = null,
          tint = c.inkFaint,
          modifier = Modifier.size(16.dp),
        )
      }

      // A null or blank drink name hides this line entirely.
      if (!note.isNullOrBlank()) {
        Text(
          note,
          color = c.ink,
          style = type.mealTitle.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
      }

      // The tag row is skipped when there are no specs, so spacedBy adds no empty gap.
      if (items.isNotEmpty()) {
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          SpecTags(items = items, type = type, c = c)
        }
      }

      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // A blank store is treated as absent.
        val store = photos.entry.store?.trim()?.takeIf { it.isNotEmpty() }
        if (store != null) {
          Text(
            store,
            color = c.inkDim,
            style = type.caption.copy(fontSize = 11.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
          )
        }
        // Both this spacer and the store text have weight 1, so a long store name gets at most
        // half the width left after the date. The store is ellipsized there while the date keeps
        // its full width.
        Spacer(Modifier.weight(1f))
        Text(
          dateTimeText,
          color = c.inkDim,
          maxLines = 1,
          style = type.caption.copy(fontSize = 11.sp, fontFeatureSettings = "tnum"),
        )
      }
    }
  }
}

/**
 * This emits one sibling Text per label with no container of its own, so the caller's FlowRow
 * handles wrapping and spacing.
 */
@Composable
private fun SpecTags(items: List<String>, type: ShikeTypography, c: ZhengdianColors) {
  items.forEach { label ->
    Text(
      label,
      color = c.inkDim,
      style = type.caption.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium),
      modifier = Modifier
        .clip(RoundedCornerShape(4.dp))
        .background(c.card2)
        .border(0.8.dp, c.line, RoundedCornerShape(4.dp))
        .padding(horizontal = 5.dp, vertical = 2.dp),
    )
  }
}


@Composable
private fun CupAddSheet(onPick: (com.quaririo.zhengdian.domain.PickupBrand) -> Unit) {
  val c = LocalZhengdianColors.current
  val type = LocalZhengdianTypography.current
  val ext = LocalZhengdianExtendedColors.current
  // The theme counts as dark when the background luminance is below 0.5.
  val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

  Column(
    modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      stringResource(R.string.cup_choose_brand),
      color = c.inkDim,
      style = type.caption,
    )

    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Indexes 2, 4 and 5 require ext.chart to hold at least six colors.
      CupBrandChoiceCard(
        label = stringResource(PickupBrand.LuckinCoffee.labelRes),
        dot = ext.chart[2],
        mark = stringResource(PickupBrand.LuckinCoffee.markRes),
        modifier = Modifier.weight(1f),
        onClick = { onPick(PickupBrand.LuckinCoffee) },
      )
      CupBrandChoiceCard(
        label = stringResource(PickupBrand.CheeseCoffee.labelRes),
        dot = ext.chart[4],
        mark = stringResource(PickupBrand.CheeseCoffee.markRes),
        modifier = Modifier.weight(1f),
        onClick = { onPick(PickupBrand.CheeseCoffee) },
      )
      // "Other" takes its label from cup_brand_other rather than from PickupBrand.Other.labelRes,
      // but its mark still comes from the enum.
      CupBrandChoiceCard(
        label = stringResource(
          R.string.cup_brand_other,
        ),
        dot = ext.chart[5],
        mark = stringResource(PickupBrand.Other.markRes),
        modifier = Modifier.weight(1f),
        onClick = { onPick(PickupBrand.Other) },
      )
    }
  }
}

@Composable
private fun CupBrandChoiceCard(label: String, dot: Color, mark: String, modifier: Modifier, onClick: () -> Unit) {
  val c = LocalZhengdianColors.current
  val type = LocalZhengdianTypography.current
  Surface(
    onClick = onClick,
    shape = RoundedCornerShape(14.dp),
    color = c.card,
    border = BorderStroke(0.5.dp, c.line),
    modifier = modifier,
  ) {
    Column(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(
          label,
          color = c.ink,
          style = type.subtitle.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
      }
      Text(
        mark,
        color = c.inkFaint,
        style = type.caption.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
      )
    }
  }
}

private data class CupCoffeeTextSuggest(val milk: CoffeeMilk, val aroma: CoffeeAroma, val size: String, val mode: PickupMode, val sugar: String?)
