/*
 * Renders the sheet for adding a cup: a caption over a row of three equal-width brand cards, and
 * tapping a card hands the chosen PickupBrand to the caller through onPick. CupAddSheet reads
 * colors and typography from composition locals and passes a label, dot color and mark string into
 * CupBrandChoiceCard, which draws one clickable card and keeps no state of its own. A private data
 * class also bundles the fields of a text-based coffee suggestion.
 */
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

@Composable
private fun CupAddSheet(onPick: (com.quaririo.zhengdian.domain.PickupBrand) -> Unit) {
  val c = LocalZhengdianColors.current
  val type = LocalZhengdianTypography.current
  val ext = LocalZhengdianExtendedColors.current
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
      // Each card gets Modifier.weight(1f) so the three split the row width evenly; ext.chart must
      // hold at least six colors, since indices 2, 4 and 5 are read and a shorter list would
      // throw.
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
      // The Other card takes its label from its own string resource rather than the brand's
      // labelRes, while its mark still comes from PickupBrand.Other.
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
  // Surface with onClick makes the whole card one tap target; the caller's modifier is applied
  // here so the weight set by the parent Row reaches the card.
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
        // clip comes before background so the fill is drawn inside the circle; reversing the two
        // would paint a square dot.
        Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(
          label,
          color = c.ink,
          style = type.subtitle.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
      }
      // The mark sits under the label in a smaller, bold, faint caption, centered by the column's
      // horizontal alignment.
      Text(
        mark,
        color = c.inkFaint,
        style = type.caption.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
      )
    }
  }
}

/**
 * As a data class, two suggestions with equal milk, aroma, size, mode and sugar compare equal;
 * sugar may be null, so a suggestion can carry no sugar value.
 */
private data class CupCoffeeTextSuggest(val milk: CoffeeMilk, val aroma: CoffeeAroma, val size: String, val mode: PickupMode, val sugar: String?)
