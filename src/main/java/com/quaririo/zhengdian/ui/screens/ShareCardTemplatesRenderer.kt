package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

object ShareCardTemplatesRenderer {

    const val DESIGN_WIDTH_PT = 332f
    const val EXPORT_SCALE = 3f
    const val RECEIPT_TOOTH_HEIGHT_PT = 1.5f
    const val RECEIPT_TOOTH_WIDTH_PT = 4.5f
    const val TICKET_CORNER_RADIUS_PT = 16f
    const val TICKET_NOTCH_RADIUS_PT = 7.5f

    /**
     * Locale.US keeps month digits and separators fixed whatever the app locale is.
     */
    private val shortFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.US)
    private val dateOnlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * The doubled quote prints a literal apostrophe before the two-digit year.
     */
    private val filmStampFormatter = DateTimeFormatter.ofPattern("''yy MM dd", Locale.US)

    private val typefaceCache = HashMap<FontStylePreference, Typeface>()

    private fun loadShikeTypeface(context: Context, pref: FontStylePreference): Typeface {
        typefaceCache[pref]?.let { return it }
        val tf = when (pref) {
            FontStylePreference.SYSTEM -> Typeface.SANS_SERIF
            FontStylePreference.WENKAI -> {
                val dir = File(context.filesDir, "fonts")
                val fallback = "NotoSerifSC-SemiBold.ttf"
                try {
                    // The downloaded font is used only when present and larger than 100 KiB.
                    val wkFile = File(dir, "LXGWWenKaiScreen.ttf")
                    if (wkFile.exists() && wkFile.length() > 100 * 1024) {
                        Typeface.createFromFile(wkFile)
                    } else {
                        Typeface.createFromAsset(context.assets, fallback)
                    }
                } catch (_: Throwable) {
                    // Any failure while loading either font file falls back to the platform serif
                    // face.
                    Typeface.SERIF
                }
            }
            FontStylePreference.NOTO_SERIF -> {
                try {
                    Typeface.createFromAsset(context.assets, "NotoSerifSC-SemiBold.ttf")
                } catch (_: Throwable) {
                    Typeface.SERIF
                }
            }
        }
        // Typefaces are cached per preference for the life of the process, so a font file
        // downloaded after the first load is not picked up for that preference.
        synchronized(typefaceCache) { typefaceCache[pref] = tf }
        return tf
    }

    private fun createWeightedTypeface(base: Typeface, weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, weight, false)
        } else {
            // Before API 28 only bold or normal can be chosen, so weights of 600 and above become
            // bold and 500 renders as normal.
            Typeface.create(base, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }

    internal fun buildFontBundle(context: Context, pref: FontStylePreference): FontBundle {
        val shike = loadShikeTypeface(context, pref)
        return FontBundle(
            shike,
            Typeface.SANS_SERIF,
            createWeightedTypeface(Typeface.SANS_SERIF, 500),
            createWeightedTypeface(Typeface.SANS_SERIF, 600),
            createWeightedTypeface(Typeface.SANS_SERIF, 700),
            createWeightedTypeface(Typeface.MONOSPACE, 500),
            createWeightedTypeface(Typeface.MONOSPACE, 600),
            createWeightedTypeface(Typeface.MONOSPACE, 700),
            createWeightedTypeface(Typeface.MONOSPACE, 800),
        )
    }

    /**
     * The first configured app locale is used, with the JVM default when the locale list is empty.
     */
    fun resolveAppLocale(context: Context): java.util.Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]
            ?: java.util.Locale.getDefault()

    fun render(context: Context, request: ShareCardRenderRequest): ShareCardRenderedOutput {
        val font = buildFontBundle(context, request.fontStyle)
        val isNight = request.theme == ShareCardTheme.NIGHT
        val qrPtSize = if (request.style == ShareCardStyle.CLASSIC) 62f else 44f
        // Point sizes are scaled to export pixels: 62 pt gives 186 px for the classic style and 44
        // pt gives 132 px otherwise.
        val qrSize = (qrPtSize * ShareCardTemplatesRenderer.EXPORT_SCALE).roundToInt()
        val qrFg = if (isNight) 0xFF241B14.toInt() else 0xFF2E241B.toInt()
        val qrBg = if (isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()

        val qrContent = when (request.qrMode) {
            ShareQrMode.APP -> "https://app.example"
            // A null or blank location URL yields no QR code, and the caption below is then empty.
            ShareQrMode.LOCATION -> request.locationQrUrl.takeIf { !it.isNullOrBlank() }
            ShareQrMode.NONE -> null
        }
        val qrBitmap: Bitmap? = qrContent?.let {
            ShareLocationQr.renderQrBitmap(it, qrSize, qrFg, qrBg, 3)
        }
        val qrCaption = when {
            qrBitmap == null -> ""
            request.qrMode == ShareQrMode.LOCATION -> context.getString(R.string.share_scan_for_location)
            request.qrMode == ShareQrMode.APP -> context.getString(R.string.share_scan_for_app)
            else -> ""
        }

        val rc = RenderContext(context, request, font, qrBitmap, qrCaption)
        try {
            return when (request.style) {
                ShareCardStyle.TICKET -> renderTicketCard(rc)
                ShareCardStyle.POLAROID -> renderPolaroidCard(rc)
                ShareCardStyle.CLASSIC -> renderClassicCard(rc)
                ShareCardStyle.RECEIPT -> renderReceiptCard(rc)
                ShareCardStyle.DARKROOM -> renderDarkroomCard(rc)
                ShareCardStyle.POSTER -> renderPosterCard(rc)
            }
        } finally {
            // The QR bitmap is recycled as soon as the chosen renderer returns, so no renderer may
            // keep a reference to it in its output.
            if (qrBitmap != null && !qrBitmap.isRecycled) qrBitmap.recycle()
        }
    }

    fun buildTicketCardPath(
        width: Float,
        height: Float,
        cornerRadius: Float = TICKET_CORNER_RADIUS_PT,
        notchRadius: Float = TICKET_NOTCH_RADIUS_PT,
        notchY: Float,
    ): Path {
        // Clamping to half the shorter side keeps the corner arcs from overlapping; a 332 by 20
        // card with radius 16 gets radius 10.
        val clampedRadius = cornerRadius.coerceAtMost(minOf(width * 0.5f, height * 0.5f))
        val notchCenterY = ShareCardLayoutMath.computeTicketNotchCenterY(
            top = 0f,
            height = height,
            notchY = notchY,
            cornerRadius = clampedRadius,
            notchRadius = notchRadius,
        )

        val ticketPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width, height),
                clampedRadius,
                clampedRadius,
                Path.Direction.CW,
            )
        }
        val notchesPath = Path().apply {
            // Each circle is centred on a side edge, so the difference below removes a half-circle
            // notch from the left and right sides at the same height.
            addCircle(0f, notchCenterY, notchRadius, Path.Direction.CW)
            addCircle(width, notchCenterY, notchRadius, Path.Direction.CW)
        }
        ticketPath.op(notchesPath, Path.Op.DIFFERENCE)
        return ticketPath
    }

    fun buildZigZagReceiptPath(
        width: Float,
        height: Float,
        toothWidth: Float = RECEIPT_TOOTH_WIDTH_PT,
        toothHeight: Float = RECEIPT_TOOTH_HEIGHT_PT,
    ): Path {
        val specs = ShareCardLayoutMath.computeReceiptZigZagSpecs(
            width = width,
            height = height,
            toothWidth = toothWidth,
            toothHeight = toothHeight,
        )
        val stepWidth = specs.stepWidth
        val clampedToothHeight = specs.clampedToothHeight

        return Path().apply {
            // The top edge starts at the tooth height, and each step rises to a peak at y = 0
            // halfway across the step.
            moveTo(0f, clampedToothHeight)
            for (index in 0 until specs.toothCount) {
                val stepStart = index * stepWidth
                lineTo(stepStart + stepWidth * 0.5f, 0f)
                lineTo(stepStart + stepWidth, clampedToothHeight)
            }
            lineTo(width, height - clampedToothHeight)
            // The bottom teeth are walked right to left so the outline stays one continuous loop,
            // with each trough reaching the full height.
            for (index in (0 until specs.toothCount).reversed()) {
                val stepStart = index * stepWidth
                lineTo(stepStart + stepWidth * 0.5f, height)
                lineTo(stepStart, height - clampedToothHeight)
            }
            close()
        }
    }
}
