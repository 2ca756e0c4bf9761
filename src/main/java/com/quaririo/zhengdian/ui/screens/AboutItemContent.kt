/*
 * Renders the about section of a lazy list as one centred column of text lines: the app name, a
 * version label, a tagline, an offline note, a map-data attribution and a filing number. The class
 * holds the theme typography and colours, a ready-made version string and a UriHandler, all
 * supplied by whoever builds it. The attribution and the filing number are tappable, and each
 * hands a fixed link to the UriHandler.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.ActivityNotFoundException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/**
 * The version label is shown exactly as passed, not read from resources, so the caller must format
 * it.
 */
private class AboutItemContent(
    private val typography: ShikeTypography,
    private val colors: ZhengdianColors,
    private val currentVersionLabel: String,
    private val uriHandler: UriHandler,
) {
    /**
     * Being an extension on LazyItemScope, Content can only be called inside a lazy list item, and
     * it reads its string resources on each composition, so the text follows the current locale.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the font size and line height of sectionTitle are overridden here; every other
            // style property keeps the theme's value.
            Text(
                text = stringResource(R.string.app_name),
                color = colors.inkDim,
                style = typography.sectionTitle.copy(
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                ),
            )
            Text(
                text = currentVersionLabel,
                color = colors.inkFaint,
                style = typography.caption.copy(fontSize = 11.sp),
            )
            Text(
                text = stringResource(R.string.about_tagline),
                color = colors.inkFaint,
                style = typography.caption,
            )
            // The faint lines fade slightly as the column goes down, with alpha 0.8 here, then
            // 0.78, then 0.75.
            Text(
                text = stringResource(R.string.label_version_offline),
                color = colors.inkFaint.copy(alpha = 0.8f),
                style = typography.caption.copy(fontSize = 11.sp),
            )
            // textAlign keeps wrapped lines centred, because the column's horizontal alignment
            // centres only the text box and not the lines inside it.
            Text(
                text = "${stringResource(R.string.label_map_data)} \u00A9 OpenFreeMap \u00B7 OpenMapTiles \u00B7 OpenStreetMap",
                color = colors.inkFaint.copy(alpha = 0.78f),
                style = typography.caption.copy(fontSize = 11.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .semantics(mergeDescendants = false) {
                        // mergeDescendants = false keeps this a separate semantics node, so UI
                        // tests can find it by this tag. The padding comes after clickable, so it
                        // lies inside the tap area and enlarges the touch target.
                        testTag = "about_map_attribution"
                    }
                    .clickable(role = Role.Button) {
                        // openUri throws ActivityNotFoundException, or IllegalArgumentException
                        // wrapping it, when no installed app can open the link. Catching both keeps
                        // a tap from crashing the screen, and the tap then does nothing. Other
                        // exceptions still propagate.
                        try {
                            uriHandler.openUri("https://www.openstreetmap.org/copyright")
                        } catch (e: ActivityNotFoundException) {
                            // 无浏览器等环境，静默忽略
                        } catch (e: IllegalArgumentException) {
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )

            // 工信部 ICP 备案号 —— 点击跳转到 beian.miit.gov.cn 查看
            Text(
                text = stringResource(R.string.icp_filing_number),
                color = colors.inkFaint.copy(alpha = 0.75f),
                style = typography.caption.copy(fontSize = 11.sp),
                modifier = Modifier
                    .semantics(mergeDescendants = false) {
                        testTag = "about_icp_filing"
                    }
                    .clickable(role = Role.Button) {
                        // Failures are handled the same way as for the attribution link, so a tap
                        // that cannot be served does nothing.
                        try {
                            uriHandler.openUri("https://beian.miit.gov.cn/")
                        } catch (e: ActivityNotFoundException) {
                            // 无浏览器等环境，静默忽略
                        } catch (e: IllegalArgumentException) {
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}
