/*
 * Checks that ZhengdianTheme takes its colour set from the appearance preference and the night
 * qualifier, and its font families from the font-style preference. Each case composes the theme
 * through ComposeWindows.host and captures, from inside the content, what the theme and
 * MaterialTheme expose. The font test writes a file between compositions, so the WENKAI results
 * depend on that order.
 */
package com.quaririo.zhengdian.ui.theme

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.FontWeight
import com.quaririo.zhengdian.ui.ComposeWindows
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZhengdianThemeTest {
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app: Application = RuntimeEnvironment.getApplication()

    private class Seen(val colors: ZhengdianColors, val isDark: Boolean, val background: Color, val family: FontFamily, val body: FontFamily?, val caption: FontFamily?)

    private fun seen(appearance: AppearancePreference, fontStyle: FontStylePreference = FontStylePreference.NOTO_SERIF): Seen {
        var seen: Seen? = null
        ComposeWindows.host {
            ZhengdianTheme(appearance = appearance, fontStyle = fontStyle) {
                val type = ZhengdianTheme.typography
                seen = Seen(
                    ZhengdianTheme.colors, ZhengdianTheme.isDark, MaterialTheme.colorScheme.background,
                    ZhengdianTheme.shikeFont, type.body.fontFamily, type.caption.fontFamily,
                )
            }
        }
        // This relies on host composing the content before it returns; if it does not, seen stays
        // null and the !! throws.
        return seen!!
    }

    @Test
    fun appearanceChoosesTheColourSet() {
        // In day mode SYSTEM resolves like LIGHT, while DARK still forces the dark set, whose
        // paper becomes Material's background.
        RuntimeEnvironment.setQualifiers("+notnight")
        assertEquals(lightZhengdianColors, seen(AppearancePreference.LIGHT).colors)
        assertEquals(lightZhengdianColors, seen(AppearancePreference.SYSTEM).colors)
        val dark = seen(AppearancePreference.DARK)
        assertEquals(darkZhengdianColors, dark.colors)
        assertEquals(true, dark.isDark && dark.colors.isDark)
        assertEquals(darkZhengdianColors.paper, dark.background)

        // At night SYSTEM flips to the dark set, but LIGHT still wins over it.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(darkZhengdianColors, seen(AppearancePreference.SYSTEM).colors)
        val light = seen(AppearancePreference.LIGHT)
        assertEquals(lightZhengdianColors, light.colors)
        assertEquals(false, light.isDark || light.colors.isDark)
    }

    /**
     * The cast fails for generic families such as SansSerif, and single() throws unless the family
     * holds exactly one font.
     */
    private fun FontFamily.weight() = (this as FontListFontFamily).fonts.single().weight

    @Test
    fun fontStyleChoosesTheFamily() {
        val system = seen(AppearancePreference.LIGHT, FontStylePreference.SYSTEM)
        assertEquals(FontFamily.SansSerif, system.family)
        assertEquals(FontFamily.SansSerif, system.body)

        // The bundled serif, for NOTO_SERIF and for WENKAI until its file is downloaded.
        val noto = seen(AppearancePreference.LIGHT, FontStylePreference.NOTO_SERIF)
        assertEquals(FontWeight.SemiBold, noto.family.weight())
        assertEquals(noto.family, noto.body)
        // Captions stay sans-serif even when body text is serif.
        assertEquals(FontFamily.SansSerif, noto.caption)
        assertEquals(noto.family, seen(AppearancePreference.LIGHT, FontStylePreference.WENKAI).family)

        // The bundled serif asset is copied under the WENKAI file name, so the downloaded font
        // exists without any network access.
        val fonts = File(app.filesDir, "fonts").apply { mkdirs() }
        app.assets.open(FontStylePreference.NOTO_SERIF_ASSET_FILE).use { input ->
            File(fonts, FontStylePreference.WENKAI_FILENAME).outputStream().use { input.copyTo(it) }
        }
        val wenkai = seen(AppearancePreference.LIGHT, FontStylePreference.WENKAI)
        // Normal weight is what separates this family from the bundled SemiBold one, although both
        // come from the same font data here.
        assertEquals(FontWeight.Normal, wenkai.family.weight())
        assertEquals(wenkai.family, wenkai.body)
    }
}
