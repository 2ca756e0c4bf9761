/*
 * Builds the content of the toast shown after a save: a square preview on the left and a one-line
 * title and subtitle on the right. The private class is itself a composable lambda, so it can be
 * passed as slot content. Its invoke lays out a Row and hands the event, dark-mode flag and photo
 * resolver to HarvestEmblem. HarvestEmblem picks one of four previews from the event and its
 * preview photo: a tilted cup-code card, a sticker cutout, a cropped photo, or a fallback icon.
 * The caller drives the stickerScale animation; this code only reads its value.
 */
package com.quaririo.zhengdian.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaririo.zhengdian.domain.PostSaveToastEvent
import com.quaririo.zhengdian.ui.components.StickerImage
import com.quaririo.zhengdian.ui.theme.CupPaperTone
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File

/**
 * 保存后 Toast 的内容：左侧预览（杯码卡 / 贴纸 / 照片 / 图标）| 右侧标题与副标题两行。
 */
private class PostSaveHarvestToastContent(
    private val colors: ZhengdianColors,
    private val event: PostSaveToastEvent,
    private val stickerScale: Animatable<Float, AnimationVector1D>,
    private val isDark: Boolean,
    private val resolvePhoto: (String?) -> File?,
    private val typography: ShikeTypography,
    private val titleText: String,
    private val subtitleText: String,
) : @Composable () -> Unit {
    /**
     * stickerScale is read only inside the graphicsLayer block, so each animation frame changes
     * the layer's scale without recomposing this Row or the text.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 54dp cell keeps a fixed size; heroModifier scales only the preview inside it, so
            // the cell background stays still while the preview pulses.
            HarvestEmblem(
                event = event,
                isDark = isDark,
                resolvePhoto = resolvePhoto,
                size = 54.dp,
                // 预览随 stickerScale 动画缩放
                heroModifier = Modifier.graphicsLayer {
                    scaleX = stickerScale.value
                    scaleY = stickerScale.value
                },
            )

            // weight(1f) gives the text column all the width left after the emblem and spacing, so
            // long text is cut with an ellipsis instead of pushing past the toast's end padding.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // With one line and no soft wrap, a long title keeps the toast at a constant
                // height and ends in an ellipsis.
                Text(
                    text = titleText,
                    style = typography.mealTitle.copy(
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = colors.ink,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitleText,
                    style = typography.caption.copy(
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                    ),
                    color = colors.inkDim,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * 保存后 Toast 左侧的预览：杯码卡 / 贴纸 / 照片 / 图标，放在 [size] 见方的圆角格里；
 * [heroModifier] 加在预览本身上。
 */
@Composable
internal fun HarvestEmblem(
    event: PostSaveToastEvent,
    isDark: Boolean,
    resolvePhoto: (String) -> File?,
    size: Dp,
    heroModifier: Modifier = Modifier,
) {
    // Colors and typography come from the theme here, not from the caller, so the emblem can be
    // used outside the toast class.
    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography

        // Clipping the cell to 12dp corners also clips anything a child draws past the cell
        // bounds, such as a preview scaled above 1.
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.cell),
            contentAlignment = Alignment.Center,
        ) {
            val previewPhoto = event.previewPhoto
            // Keyed on the file name, so resolvePhoto runs again only when the name changes,
            // not on every scale frame.
            val previewFile = remember(previewPhoto?.fileName) {
                previewPhoto?.fileName?.let(resolvePhoto)
            }
            when {
                // Branches are tried in order. A NewCupCode event shows the card unless its
                // preview photo is a cutout. A NewCupCode whose cutout file resolves shows the
                // sticker instead. If that cutout's file does not resolve, previewFile is null, so
                // the event falls through to the icon.
                event is PostSaveToastEvent.NewCupCode &&
                    (previewPhoto == null || !previewPhoto.isCutout) -> {
                    // The card always uses the ICE_BLUE tone, with the light or dark palette
                    // chosen by isDark.
                    val paper = CupPaperTone.ICE_BLUE.palette(isDark)
                    // heroModifier comes first, so the scale wraps the card after it is sized,
                    // rotated, clipped and bordered, and the whole tilted card scales as one.
                    Column(
                        modifier = heroModifier
                            .size(width = 44.dp, height = 46.dp)
                            .rotate(-4f)
                            .clip(RoundedCornerShape(5.dp))
                            .background(paper.paper)
                            .border(0.7.dp, paper.cardBorder, RoundedCornerShape(5.dp))
                            .padding(horizontal = 3.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Monospace text with Clip, not Ellipsis, so a code wider than the 44dp
                        // card is cut at the edge without an ellipsis taking up its characters.
                        Text(
                            text = "#${event.code}",
                            style = typography.caption.copy(
                                fontSize = 10.5.sp,
                                lineHeight = 12.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace,
                            ),
                            color = paper.ink,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip,
                        )
                        // The brand line appears only when a brand is set; without one, the code
                        // alone sits vertically centered on the card.
                        event.brand?.let { brand ->
                            Text(
                                text = stringResource(brand.labelRes),
                                style = typography.caption.copy(
                                    fontSize = 7.5.sp,
                                    lineHeight = 9.sp,
                                ),
                                color = paper.dim,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // A sticker needs both the cutout flag and a resolved file.
                previewPhoto != null && previewPhoto.isCutout && previewFile != null -> {
                    StickerImage(
                        file = previewFile,
                        contentDescription = "",
                        modifier = heroModifier.size(50.dp).rotate(-4f),
                        outline = 1.8.dp,
                    )
                }

                // Any other resolved file shows as a 46dp cropped thumbnail. This covers
                // non-cutout photos on events other than NewCupCode.
                previewFile != null -> {
                    AsyncImage(
                        model = previewFile,
                        contentDescription = null,
                        modifier = heroModifier
                            .size(46.dp)
                            .rotate(-3f)
                            .clip(RoundedCornerShape(9.dp))
                            .border(1.8.dp, colors.border, RoundedCornerShape(9.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }

                else -> {
                    // Fallback when no file resolved and the event is not a cup-code card case;
                    // the icon is small at 22dp and tinted with the accent color.
                    Icon(
                        imageVector = Icons.Outlined.Restaurant,
                        contentDescription = null,
                        modifier = heroModifier.size(22.dp),
                        tint = colors.accent,
                    )
                }
            }
        }
}
