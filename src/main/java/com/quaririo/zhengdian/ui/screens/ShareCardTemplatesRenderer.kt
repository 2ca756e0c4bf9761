/*
 * Renders one share-card bitmap from a ShareCardRenderRequest (title, photos, note, place,
 * timestamp, optional pickup code, cup sticker and QR code) in one of six template styles. render
 * builds a FontBundle and an optional QR bitmap and wraps them with the request in a
 * RenderContext, whose lazy and computed properties supply formatted dates and trimmed optional
 * texts. It then hands that context to the template function picked by style and recycles the QR
 * bitmap in a finally block once the template has returned. Each template first measures its text
 * layouts and visual stage in points and sums them into a card height. It then allocates a bitmap
 * at three pixels per point, scales the canvas by 3 and draws in point coordinates.
 * measureVisualStage and drawVisualStage must be given the same StageConfig, because the drawing
 * reuses the measured height and sizes; typefaceCache is the only state kept between calls.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.ui.graphics.toArgb
import androidx.core.os.ConfigurationCompat
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.theme.Tapes
import com.quaririo.zhengdian.ui.theme.lightZhengdianColors
import com.quaririo.zhengdian.ui.theme.shikeAngle
import com.quaririo.zhengdian.ui.theme.shikeTapeAngle
import java.io.File
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object ShareCardTemplatesRenderer {

    /**
     * Every template here builds a card 332pt wide, so at three pixels per point each output
     * bitmap is 332 × 3 = 996 px wide.
     */
    const val DESIGN_WIDTH_PT = 332f
    /**
     * render multiplies the QR point size by this factor, so a 44pt code becomes a 132 px bitmap
     * and the classic 62pt code becomes 186 px. Those sizes match the inner QR boxes drawn later,
     * so each bitmap pixel lands on exactly one output pixel.
     */
    const val EXPORT_SCALE = 3f
    /**
     * Default tooth size for buildZigZagReceiptPath; the path itself draws with the
     * clampedToothHeight returned by the layout math rather than with this value directly.
     */
    const val RECEIPT_TOOTH_HEIGHT_PT = 1.5f
    const val RECEIPT_TOOTH_WIDTH_PT = 4.5f
    /**
     * Defaults for buildTicketCardPath; the corner radius is clamped to half the shorter side
     * before use.
     */
    const val TICKET_CORNER_RADIUS_PT = 16f
    const val TICKET_NOTCH_RADIUS_PT = 7.5f

    /**
     * Locale.US keeps the pattern output fixed whatever the device language. These formatters feed
     * the numeric strings in RenderContext, while localizedDateTime comes from a separate
     * locale-aware formatter.
     */
    private val shortFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.US)
    private val dateOnlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val timeOnlyFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * The doubled single quote is an escaped literal apostrophe, so the stamp prints an
     * apostrophe, the two-digit year, then month and day separated by spaces.
     */
    private val filmStampFormatter = DateTimeFormatter.ofPattern("''yy MM dd", Locale.US)

    /**
     * One Typeface per font preference, kept for the life of the process. A fallback chosen after
     * a failed load is stored too, so that load is not attempted again.
     */
    private val typefaceCache = HashMap<FontStylePreference, Typeface>()

    /**
     * Resolves the typeface used as FontBundle.shike. SYSTEM maps to the platform sans-serif.
     * WENKAI prefers a font file under filesDir/fonts and otherwise uses the bundled Noto Serif
     * asset. NOTO_SERIF uses that asset directly. A Throwable while loading yields Typeface.SERIF,
     * so a missing or broken font never aborts a render.
     */
    private fun loadShikeTypeface(context: Context, pref: FontStylePreference): Typeface {
        typefaceCache[pref]?.let { return it }
        // The when is exhaustive over FontStylePreference, so adding a preference value will not
        // compile until it gets a branch here.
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
        // Stores the result, fallback included, under the preference key; later calls return it
        // from the first line.
        synchronized(typefaceCache) { typefaceCache[pref] = tf }
        return tf
    }

    /**
     * From API 28 the numeric weight (100–900) is honoured directly. Older devices only have
     * NORMAL and BOLD, so 600, 700 and 800 all render bold and 500 renders the same as regular.
     */
    private fun createWeightedTypeface(base: Typeface, weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, weight, false)
        } else {
            Typeface.create(base, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * The arguments are positional and must follow FontBundle's field order: shike, sansRegular,
     * then sans at weights 500, 600 and 700, then mono at 500, 600, 700 and 800.
     */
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
     * Uses the first locale of the current resources configuration and falls back to the JVM
     * default when that list is empty.
     */
    fun resolveAppLocale(context: Context): java.util.Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]
            ?: java.util.Locale.getDefault()

    /**
     * Single entry point. It prepares the fonts, the QR bitmap and its caption, builds one
     * RenderContext and dispatches on style. The returned output owns a new bitmap; the QR bitmap
     * is scratch and is recycled before returning.
     */
    fun render(context: Context, request: ShareCardRenderRequest): ShareCardRenderedOutput {
        val font = buildFontBundle(context, request.fontStyle)
        val isNight = request.theme == ShareCardTheme.NIGHT
        // The classic card shows a large 62pt QR in its body, and every other style a 44pt mini QR
        // in its footer. The bitmap is generated at 3 px per point so that it later maps
        // one-to-one onto output pixels.
        val qrPtSize = if (request.style == ShareCardStyle.CLASSIC) 62f else 44f
        val qrSize = (qrPtSize * ShareCardTemplatesRenderer.EXPORT_SCALE).roundToInt()
        // QR colours depend only on the theme; both drawMiniQr and the classic card paint a
        // matching light tile behind the code.
        val qrFg = if (isNight) 0xFF241B14.toInt() else 0xFF2E241B.toInt()
        val qrBg = if (isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()

        // APP mode always yields a QR. LOCATION yields one only for a non-blank URL, so a null or
        // blank locationQrUrl silently drops the QR and its caption.
        val qrContent = when (request.qrMode) {
            ShareQrMode.APP -> "https://app.example"
            ShareQrMode.LOCATION -> request.locationQrUrl.takeIf { !it.isNullOrBlank() }
            ShareQrMode.NONE -> null
        }
        val qrBitmap: Bitmap? = qrContent?.let {
            ShareLocationQr.renderQrBitmap(it, qrSize, qrFg, qrBg, 3)
        }
        // The caption is empty whenever no bitmap exists. Because measureMiniQr returns null on an
        // empty caption, the mini-QR templates then reserve no footer space for a QR.
        val qrCaption = when {
            qrBitmap == null -> ""
            request.qrMode == ShareQrMode.LOCATION -> context.getString(R.string.share_scan_for_location)
            request.qrMode == ShareQrMode.APP -> context.getString(R.string.share_scan_for_app)
            else -> ""
        }

        // The context is built once per render, so its lazy date strings are formatted at most
        // once each.
        val rc = RenderContext(context, request, font, qrBitmap, qrCaption)
        // Each template draws the QR into its own output bitmap before returning, so recycling in
        // the finally block cannot affect the returned image; it also runs when a template throws.
        try {
            return when (request.style) {
                ShareCardStyle.TICKET -> renderTicketCard(rc)
                ShareCardStyle.POLAROID -> renderPolaroidCard(rc)
                ShareCardStyle.CLASSIC -> rc.renderClassicCard()
                ShareCardStyle.RECEIPT -> renderReceiptCard(rc)
                ShareCardStyle.DARKROOM -> renderDarkroomCard(rc)
                ShareCardStyle.POSTER -> renderPosterCard(rc)
            }
        } finally {
            if (qrBitmap != null && !qrBitmap.isRecycled) qrBitmap.recycle()
        }
    }

    /**
     * Builds the ticket outline: a rounded rectangle with two semicircular bites cut into the left
     * and right edges at the same height. The ticket template draws its perforation line at that
     * same height.
     */
    fun buildTicketCardPath(
        width: Float,
        height: Float,
        cornerRadius: Float = TICKET_CORNER_RADIUS_PT,
        notchRadius: Float = TICKET_NOTCH_RADIUS_PT,
        notchY: Float,
    ): Path {
        // Limits the corner radius to half the shorter side; for example a 20 × 12 shape would use
        // at most 6 instead of 16.
        val clampedRadius = cornerRadius.coerceAtMost(minOf(width * 0.5f, height * 0.5f))
        // The notch centre comes from the layout math given the clamped radius, not from notchY
        // directly, so callers must not assume the bites sit exactly at the requested y.
        val notchCenterY = ShareCardLayoutMath.computeTicketNotchCenterY(
            rectTop = 0f,
            rectBottom = height,
            desiredNotchY = notchY,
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
        // Each circle is centred on a card edge, so half of it lies outside the rectangle.
        // Subtracting it removes a half-disc 7.5pt deep at the default radius.
        val notchesPath = Path().apply {
            addCircle(0f, notchCenterY, notchRadius, Path.Direction.CW)
            addCircle(width, notchCenterY, notchRadius, Path.Direction.CW)
        }
        // op replaces ticketPath with the difference in place and returns whether it succeeded;
        // the method returns ticketPath either way.
        ticketPath.op(notchesPath, Path.Op.DIFFERENCE)
        return ticketPath
    }

    /**
     * Builds a closed receipt outline with a row of triangular teeth along the top and bottom
     * edges and straight vertical sides. The receipt template uses the same path to fill its
     * background and to clip its border.
     */
    fun buildZigZagReceiptPath(
        width: Float,
        height: Float,
        toothWidth: Float = RECEIPT_TOOTH_WIDTH_PT,
        toothHeight: Float = RECEIPT_TOOTH_HEIGHT_PT,
    ): Path {
        // stepWidth, toothCount and clampedToothHeight all come from the layout math, and the
        // loops below trust them. Teeth are laid out from x = 0 in steps of stepWidth.
        val specs = ShareCardLayoutMath.computeReceiptZigZagSpecs(
            width = width,
            height = height,
            toothWidth = toothWidth,
            toothHeight = toothHeight,
        )
        val stepWidth = specs.stepWidth
        val clampedToothHeight = specs.clampedToothHeight

        return Path().apply {
            // Starts at the left end of the top baseline, one tooth height below y = 0.
            moveTo(0f, clampedToothHeight)
            // Each tooth climbs to an apex at y = 0 over its step midpoint and returns to the
            // baseline. With a 4.5pt step and 1.5pt height, the first apex is at (2.25, 0) and the
            // tooth ends at (4.5, 1.5).
            for (index in 0 until specs.toothCount) {
                val stepStart = index * stepWidth
                lineTo(stepStart + stepWidth * 0.5f, 0f)
                lineTo(stepStart + stepWidth, clampedToothHeight)
            }
            // Straight right side down to the bottom baseline; if the teeth stop short of width,
            // this segment also covers the gap along the top.
            lineTo(width, height - clampedToothHeight)
            // The bottom row is walked right to left so the outline stays one continuous clockwise
            // loop, with apexes now pointing down to y = height.
            for (index in (0 until specs.toothCount).reversed()) {
                val stepStart = index * stepWidth
                lineTo(stepStart + stepWidth * 0.5f, height)
                lineTo(stepStart, height - clampedToothHeight)
            }
            close()
        }
    }

    /**
     * Point dimensions for the ticket and polaroid layouts. The polaroid frame is 302pt inside a
     * 332pt card, leaving a 15pt margin on each side.
     */
    private const val TICKET_WIDTH_DP = 332f
    internal const val TICKET_NOTCH_RADIUS = 7.5f
    private const val POLAROID_WIDTH_DP = 332f
    private const val POLAROID_FRAME_WIDTH_DP = 302f
    private const val POLAROID_FRAME_HEIGHT_DP = 240f
    private const val POLAROID_STRIP_HEIGHT_DP = 244f

    /**
     * Lays out the ticket template: a date and action-pill header, the visual stage, title with
     * optional pickup badge, optional note, a dashed perforation at the notches, then a footer
     * with place, a tilted brand stamp, a journal label and an optional mini QR. All heights are
     * measured before the bitmap exists because the card height depends on them.
     */
    private fun renderTicketCard(rc: RenderContext): ShareCardRenderedOutput {
        val night = rc.isNight
        val titleColor = if (night) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val secondaryTextColor = if (night) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val footerTextColor = if (night) 0xFF7E6E58.toInt() else 0xFFB1A488.toInt()
        val accentColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val notesAccentColor = if (night) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val dividerColor = if (night) 0xFF3A2E22.toInt() else 0xFFC8B796.toInt()
        val bgColor = if (night) 0xFF1F1812.toInt() else 0xFFEFE3CC.toInt()
        val grainColor = if (night) 0xFFFFF0D2.toInt() else 0xFF6E4A22.toInt()
        val visualStageColor = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()
        val cardWidth = TICKET_WIDTH_DP
        val pad = 22f
        // 332 − 2 × 22 = 288pt of content width, shared by the header, stage, title and note.
        val innerWidth = cardWidth - pad * 2

        // ── Measure header (date + meal-action pill) ──
        val actionLabel = rc.context.getString(
            if (rc.req.isDrinkEntry) R.string.action_log_drink else R.string.action_log_a_meal
        )
        // The action pill is sized from its text: 18pt wider than the label and 6pt taller than
        // the line height.
        val actionLabelPaint = makeTextPaint(11f, rc.fonts.sansMedium, secondaryTextColor)
        val actionTextW = actionLabelPaint.measureText(actionLabel)
        val actionPillH = textLineHeight(actionLabelPaint) + 6f
        val actionPillW = actionTextW + 18f

        // The date must fit beside the pill with a 6pt gap, but it never gets less than 60pt of
        // width.
        val dateRightW = actionPillW
        val dateTextarea = (innerWidth - dateRightW - 6f).coerceAtLeast(60f)
        val dateTextPaint = makeTextPaint(13f, rc.fonts.shike, secondaryTextColor)
        // Shrinks the 13pt date toward at least 10.4pt (0.8 ×) if it overflows. The text can still
        // exceed the area when even 10.4pt is too wide.
        val dateFitScale = fitSingleLineTextSize(rc.localizedDateTime, dateTextPaint, dateTextarea, minScale = 0.8f)
        dateTextPaint.textSize = dateFitScale

        val dateH = textLineHeight(dateTextPaint)
        val headerH = maxOf(dateH, actionPillH)

        // ── 可见记录区 ──
        val stageConfig = StageConfig(innerWidth, 204f, false, true, visualStageColor, false)
        // This config wraps a single photo in a tilted polaroid instead of filling the stage. With
        // the 288pt width, one photo measures 268 × 204 inside a 254pt-tall stage (9 + 204 + 23 +
        // 8 + 10).
        val visualMeasured = measureVisualStage(rc, stageConfig)

        // The pickup badge and the cup sticker are mutually exclusive; when the sticker shows, its
        // overlay already carries the code.
        val badgeText = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        val badgeTextPaint = makeTextPaint(12.5f, rc.fonts.monoHeavy, accentColor)
        // The badge pill is 14pt wider and 5pt taller than its text. Zero sizes mean no badge, and
        // the title then gets the full width.
        val badgeW = badgeText?.let { badgeTextPaint.measureText(it) + 14f } ?: 0f
        val badgeH = badgeText?.let { textLineHeight(badgeTextPaint) + 5f } ?: 0f

        // The title yields the badge width plus an 8pt gap, but keeps at least 80pt.
        val titleTextareaW = (innerWidth - (if (badgeW > 0f) badgeW + 8f else 0f)).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(20f, rc.fonts.sansSemibold, titleColor, trackingPt = 0.6f)
        // At most two lines; longer titles are ellipsized at the end.
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleTextareaW, 2)
        // The title row is as tall as whichever is taller, the title text or the badge.
        val titleAreaH = maxOf(titleLayout.height.toFloat(), badgeH)

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, notesAccentColor)
        val noteTextareaW = (innerWidth - 9f).coerceAtLeast(60f)
        // The note wraps over at most five lines, starting 9pt right of the pad to leave room for
        // the accent bar drawn at its left.
        val noteLayout = rc.noteText?.let { noteText ->
            buildStaticLayout(noteText, notePaint, noteTextareaW, 5, 3f)
        }

        // 内容区底部（含顶部留白 22 与底部留白 12），打孔线在其下方
        val headerBottom = headerH + 14f
        // Everything above the perforation in one sum. The order of terms matches the drawing
        // below: header, 14 gap, stage, 14 gap, title row, optional 8 + note, then top padding and
        // bottom gap.
        val bodyBottom = headerBottom + visualMeasured.height + 14f + titleAreaH +
            (noteLayout?.let { it.height + 8f } ?: 0f) + 22f + 12f
        // Places the perforation 7.5pt, one notch radius, below the content, so the bites never
        // overlap the text.
        val notchY = bodyBottom + 7.5f

        // ── 公共页脚测量 ──
        val qrMetrics = measureMiniQr(rc, secondaryTextColor)
        // The QR column takes its metrics width plus a 10pt gap; without a QR the footer text gets
        // the full 288pt.
        val qrAreaW = qrMetrics?.let { it.width + 10f } ?: 0f
        val footerContentW = (cardWidth - pad * 2 - qrAreaW).coerceAtLeast(80f)

        val placePaint = makeTextPaint(12f, rc.fonts.sansMedium, secondaryTextColor)
        // An empty place string gets no layout, and the footer text column then collapses to the
        // brand line only.
        val placeLayout = rc.req.place.takeIf { it.isNotEmpty() }?.let {
            buildStaticLayout(it, placePaint, footerContentW, 1)
        }

        val brandLabel = rc.context.getString(R.string.app_name)
        val brandPaint = makeTextPaint(11f, rc.fonts.shike, accentColor)
        // The brand stamp box adds 11pt of width and 3pt of height around its label for the
        // outline.
        val brandW = brandPaint.measureText(brandLabel) + 11f
        val brandH = textLineHeight(brandPaint) + 3f

        val footerCenterPaint = makeTextPaint(12f, rc.fonts.shike, footerTextColor)
        val footerLabel = rc.context.getString(R.string.share_personal_food_journal)
        // The journal label sits 7pt right of the brand stamp and is limited to one line in
        // whatever width remains, at least 40pt.
        val footerCenterLayout = buildStaticLayout(
            footerLabel, footerCenterPaint,
            (footerContentW - brandW - 7f).coerceAtLeast(40f), 1
        )

        val footerLineH = maxOf(brandH, footerCenterLayout.height.toFloat())
        // 文字列表高
        val textColumnH = (placeLayout?.let { it.height + 6f } ?: 0f) + footerLineH
        // The footer block is as tall as the taller of the text column and the mini QR; both are
        // centred on the same line when drawn.
        val footerBlockH = maxOf(textColumnH, qrMetrics?.height ?: 0f)

        // ── 最终卡片高度 ──
        val footerTop = bodyBottom + 15f // 打孔后间距
        // Adds 10pt above and 18pt below the footer block. footerTop already sits 15pt below
        // bodyBottom, which is 7.5pt under the perforation.
        val cardHeight = footerTop + (footerBlockH + 10f + 18f) // 页脚上下padding

        // ── 渲染 ──
        val cardPath = buildTicketCardPath(cardWidth, cardHeight, 16f, TICKET_NOTCH_RADIUS, notchY)
        // The bitmap is allocated from point sizes at 3 px per point, and the following scale lets
        // every later call use points.
        val bitmap = allocateOutputBitmap(cardWidth, cardHeight)
        val canvas = Canvas(bitmap)
        canvas.scale(3f, 3f)

        // Fills only the inside of the notched shape, so the corners and notch bites stay
        // transparent in the output.
        canvas.save()
        canvas.clipPath(cardPath)
        canvas.drawColor(bgColor)
        drawPaperGrainDots(canvas, cardWidth, cardHeight, grainColor)
        canvas.restore()

        // ── 记录时间行：左侧完整日期 + 右侧动作 pill ──
        val paddingY = pad
        // The header row is vertically centred 22pt below the top edge, the same padding added
        // into bodyBottom.
        val headerCenterY = headerH / 2f + paddingY
        drawSingleLineText(canvas, rc.localizedDateTime, pad, headerCenterY, dateTextPaint)

        // The pill is right-aligned to the content edge and is as round as it is tall.
        val actionPillRight = pad + innerWidth
        val actionPillRadius = actionPillH / 2f
        val actionPillRect = RectF(
            actionPillRight - actionPillW, headerCenterY - actionPillRadius,
            actionPillRight, headerCenterY + actionPillRadius
        )
        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SharePalette.withAlpha(titleColor, if (night) 0.08f else 0.06f)
        }
        canvas.drawRoundRect(actionPillRect, actionPillRadius, actionPillRadius, pillPaint)
        drawCenteredText(
            canvas, actionLabel, actionPillRect.centerX(), actionPillRect.centerY(), actionLabelPaint,
        )

        // ── 可见记录区 ── (stage → title+badge → note)
        val visualStageTop = headerBottom + paddingY
        // The stage is horizontally centred on the card and starts directly below the header gap;
        // it draws from the config and measurement taken earlier.
        drawVisualStage(canvas, rc, stageConfig, visualMeasured, cardWidth / 2f, visualStageTop)
        var cursorY = visualStageTop + (visualMeasured.height + 14f)

        drawStaticLayout(canvas, titleLayout, pad, cursorY)
        if (badgeText != null) {
            // Aligns the badge with the title's first line rather than the top of the title block;
            // the clamp keeps the badge from rising above the title's top edge.
            val baseline = firstLineBaseline(titleLayout)
            val badgeTopOffset = baseline - textBaselineOffset(badgeTextPaint) - 2.5f
            val adjustedBadgeTop = badgeTopOffset.coerceAtLeast(0f) + cursorY
            val badgeRect = RectF(
                pad + innerWidth - badgeW, adjustedBadgeTop,
                pad + innerWidth, adjustedBadgeTop + badgeH
            )
            val badgeRadius = badgeH / 2f
            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SharePalette.withAlpha(accentColor, if (night) 0.16f else 0.11f)
            }
            canvas.drawRoundRect(badgeRect, badgeRadius, badgeRadius, badgePaint)
            drawCenteredText(
                canvas, badgeText, badgeRect.centerX(), badgeRect.centerY(), badgeTextPaint,
            )
        }
        // Advances past the title row using its measured height, which already accounts for a
        // badge taller than the title.
        cursorY += titleAreaH

        if (noteLayout != null) {
            // The 8pt gap matches the +8 counted into bodyBottom; both must change together or the
            // note will collide with the perforation.
            cursorY += 8f
            // 左侧色条
            val accentBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SharePalette.withAlpha(accentColor, if (night) 0.56f else 0.48f)
            }
            // A 2pt bar runs beside the note, inset 1pt from the layout's top and bottom.
            canvas.drawRoundRect(
                RectF(pad, cursorY + 1f, pad + 2f, noteLayout.height + cursorY - 1f),
                1f, 1f, accentBarPaint
            )
            drawStaticLayout(canvas, noteLayout, pad + 9f, cursorY)
        }

        // ── 分隔虚线 (打孔处) ──
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = dividerColor
            style = Paint.Style.STROKE
            strokeWidth = if (night) 1.25f else 1.15f
            strokeCap = Paint.Cap.ROUND
            // Dashes of 4pt separated by 4pt gaps, with round caps.
            pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }
        // The line runs from 12pt to 320pt, starting 4.5pt inside each notch bite at the notch
        // height.
        canvas.drawLine(12f, notchY, cardWidth - 12f, notchY, dividerPaint)

        // ── 页脚：左侧文字，右侧二维码 ──
        val footerCenterY = footerTop + 10f + footerBlockH / 2f
        // Both the text column and the QR are centred on footerCenterY, so the shorter one is
        // padded evenly above and below.
        var textColumnY = footerCenterY - textColumnH / 2f

        if (placeLayout != null) {
            drawStaticLayout(canvas, placeLayout, pad, textColumnY)
            textColumnY += placeLayout.height + 6f
        }
        // The brand stamp and the journal label share one row centred on this y, whose height is
        // the taller of the two.
        val footerLineCenterY = textColumnY + footerLineH / 2f
        val brandHalfH = brandH / 2f
        val brandRight = pad + brandW
        val brandRect = RectF(pad, footerLineCenterY - brandHalfH, brandRight, brandHalfH + footerLineCenterY)
        canvas.save()
        // Tilts only the stamp by −3° about its own centre; the restore below stops the rotation
        // reaching the label.
        canvas.rotate(-3f, brandRect.centerX(), brandRect.centerY())
        val brandBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.1f
            color = SharePalette.withAlpha(accentColor, 0.78f)
        }
        canvas.drawRoundRect(brandRect, 4f, 4f, brandBorderPaint)
        drawCenteredText(
            canvas, brandLabel, brandRect.centerX(), brandRect.centerY(), brandPaint,
        )
        canvas.restore()
        drawStaticLayout(
            canvas, footerCenterLayout, brandRight + 7f,
            footerLineCenterY - footerCenterLayout.height / 2f
        )

        // Both must be present: the bitmap can exist while the metrics are null when the caption
        // is empty.
        if (rc.qrBitmap != null && qrMetrics != null) {
            drawMiniQr(canvas, rc, rc.qrBitmap, qrMetrics, pad + innerWidth, footerCenterY)
        }

        // ── Inner Border ── (after all content)
        drawClippedInnerBorder(
            canvas, cardPath,
            if (night) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.14f) else SharePalette.DAY_CARD_BORDER,
            borderWidth = if (night) 1.0f else 0.6f
        )

        // Only the ticket reports the perforation height, as a 0–1 fraction of the card height.
        return ShareCardRenderedOutput(bitmap, cardWidth, cardHeight, notchY / cardHeight)
    }

    // ====================================================================
    // Polaroid Card
    // ====================================================================

    private fun renderPolaroidCard(rc: RenderContext): ShareCardRenderedOutput {
        // Lays out the polaroid template: a rounded frame holding a photo window, then a caption
        // block of title, optional pickup code, place, note and a date line, with an optional mini
        // QR at the right. The caption block is bottom-aligned with the QR.
        val n = rc.isNight
        val frameBgColor = if (n) 0xFF251D17.toInt() else 0xFFFFFDF9.toInt()
        val visualStripColor = if (n) 0xFF1B1510.toInt() else 0xFFF4EFE4.toInt()
        val titleColor = if (n) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val captionDateColor = if (n) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val noteAccentColor = if (n) 0xFFCBBBA6.toInt() else 0xFF6B5844.toInt()
        val footerTextColor = if (n) 0xFF8E7D68.toInt() else 0xFFB1A488.toInt()
        val accentColor = if (n) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val visualStageColor = if (n) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        val pad = 15f               // frame pad
        // The photo window is 302pt wide inside the 332pt card, leaving a 15pt frame on each side.
        val innerWidth = POLAROID_FRAME_WIDTH_DP

        // ── 测量照片区域 ──
        val primarySinglePhoto = rc.primarySinglePhoto
        val isRealPhoto = !rc.isMultiCollageActive && primarySinglePhoto != null &&
            !primarySinglePhoto.isCutout && !rc.shouldShowCupSticker
        // A real photo is one opaque single image with no cup sticker and no active multi-photo
        // layout; only that case fills the window edge to edge.
        val isGridCollage = rc.isMultiCollageActive && rc.req.layout == ShareCardLayout.GRID

        // A real photo gets a taller 266pt window; every other case measures against 240pt.
        val preferHeight = if (isRealPhoto) 266f else POLAROID_FRAME_HEIGHT_DP
        // fillSinglePhoto is set only for real photos, so they are center-cropped to fill the
        // stage, while cutouts and other content keep their own measured sizes.
        val stageConfig = StageConfig(innerWidth, preferHeight, isRealPhoto, false, visualStageColor, true)
        val stageMeasured = measureVisualStage(rc, stageConfig)

        // A real photo uses 266pt and a grid uses exactly its measured height. Anything else gets
        // at least 244pt, or 28pt more than the measured stage, so it floats inside a tinted
        // strip.
        val photoAreaH = if (isRealPhoto) 266f else if (isGridCollage) stageMeasured.height else maxOf(POLAROID_STRIP_HEIGHT_DP, stageMeasured.height + 28f)

        // ── pickup 编号预计算 ──
        val qrMetrics = measureMiniQr(rc, captionDateColor)
        val qrAreaW = qrMetrics?.let { it.width + 12f } ?: 0f
        // The caption gets the window width minus 8pt of side inset and the QR column, but at
        // least 80pt.
        val captionTextareaW = (innerWidth - 8f - qrAreaW).coerceAtLeast(80f)
        // As in the ticket, the pickup badge is hidden while the cup sticker shows.
        val badgeText = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        val polaMonoPaint = makeTextPaint(11.5f, rc.fonts.monoHeavy, accentColor)
        val badgeTextW = badgeText?.let { polaMonoPaint.measureText(it) + 8f } ?: 0f
        // The title width leaves room for the code text and its 8pt gap, but keeps at least 60pt.
        val actualTitleW = (captionTextareaW - badgeTextW).coerceAtLeast(60f)

        val titlePaint = makeTextPaint(18.5f, rc.fonts.sansSemibold, titleColor, trackingPt = 0.8f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, actualTitleW, 2)

        val placePaint = makeTextPaint(12f, rc.fonts.sansRegular, captionDateColor)
        val placeLayout = rc.req.place.takeIf { it.isNotEmpty() }?.let { buildStaticLayout(it, placePaint, captionTextareaW, 1) }

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, noteAccentColor)
        val noteLayout = rc.noteText?.let { buildStaticLayout(it, notePaint, captionTextareaW, 5, 2.5f) }

        // The date line joins the short numeric timestamp and the app name.
        val dateLabel = rc.dateShortPosix + " · " + rc.context.getString(R.string.app_name)
        val datePaint = makeTextPaint(12.5f, rc.fonts.shike, footerTextColor)
        val dateLayout = buildStaticLayout(dateLabel, datePaint, captionTextareaW, 1)

        // ── 信息区高度 ──
        var captionH = titleLayout.height.toFloat()
        if (placeLayout != null) captionH += placeLayout.height + 5f
        // Each optional block adds its own gap together with its height; the drawing code below
        // applies the same 5, 9 and 11pt gaps in the same order.
        if (noteLayout != null) captionH += noteLayout.height + 9f   // 批注紧随地点
        captionH += dateLayout.height + 11f // 日期紧随批注(无批注时紧随地点)
        // When the QR is taller than the caption, the extra space goes above the caption, because
        // the caption is drawn upward from captionBottom.
        val newFrameInfoH = maxOf(captionH, qrMetrics?.height ?: 0f)

        val photoTop = 15f
        val photoBottom = photoAreaH + photoTop
        // The caption block starts 18pt below the photo window.
        val captionBottom = 18f + photoBottom + newFrameInfoH
        // A 22pt bottom margin closes the frame.
        val cardHeight = captionBottom + 22f
        val cardWidth = POLAROID_WIDTH_DP

        val cardPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, cardWidth, cardHeight),
                10f, 10f, Path.Direction.CW
            )
        }

        val bitmap = allocateOutputBitmap(cardWidth, cardHeight)
        val canvas = Canvas(bitmap)
        // Drawing from here on is in points.
        canvas.scale(3f, 3f)

        // ── Frame Background ──
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = frameBgColor }
        // The frame is drawn from the same rounded path that later bounds the inner border, so the
        // two outlines coincide.
        canvas.drawPath(cardPath, framePaint)

        // ── 内照片 ──
        val photoRect = RectF(pad, photoTop, pad + innerWidth, photoBottom)
        val photoClipPath = Path().apply {
            addRoundRect(photoRect, 3.5f, 3.5f, Path.Direction.CW)
        }
        // Clips the stage to the rounded photo window, so collages and oversized stickers cannot
        // spill onto the frame.
        canvas.save()
        canvas.clipPath(photoClipPath)
        // Grids and real photos cover the whole window themselves; only the other cases need the
        // strip colour underneath.
        if (!isRealPhoto && !isGridCollage) {
            canvas.drawColor(visualStripColor)
        }

        // The stage is centred vertically in the window; a real photo measures 266pt tall and so
        // fills the 266pt window exactly.
        drawVisualStage(
            canvas, rc, stageConfig,
            stageMeasured, cardWidth / 2f, photoRect.centerY() - stageMeasured.height / 2f
        )
        canvas.restore()

        // Inner border
        val innerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = if (n) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.08f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.06f)
        }
        // A 1pt outline is drawn on the photo window after the restore, so it sits over the photo
        // edge and is not clipped.
        canvas.drawRoundRect(photoRect, 3.5f, 3.5f, innerBorderPaint)

        // ── Caption Text ──
        // 标题+编号居左，QR 固定右侧；文字块与 QR 底部对齐
        var cy = captionBottom - captionH

        drawStaticLayout(canvas, titleLayout, pad + 4f, cy)
        // The code follows the widest title line, capped at the title width, and shares the first
        // line's baseline; with a two-line title it can sit beyond the shorter first line.
        if (badgeText != null) {
            canvas.drawText(
                badgeText,
                minOf(maxLineWidth(titleLayout), actualTitleW) + (pad + 4f) + 8f,
                firstLineBaseline(titleLayout) + cy,
                polaMonoPaint
            )
        }
        // Walks down the caption with the same gaps used to compute captionH, ending with the date
        // line on the caption's bottom edge.
        cy += titleLayout.height
        if (placeLayout != null) { cy += 5f; drawStaticLayout(canvas, placeLayout, pad + 4f, cy); cy += placeLayout.height }
        if (noteLayout != null) { cy += 9f; drawStaticLayout(canvas, noteLayout, pad + 4f, cy); cy += noteLayout.height }
        cy += 11f; drawStaticLayout(canvas, dateLayout, pad + 4f, cy)
        if (rc.qrBitmap != null && qrMetrics != null) {
            // The QR is bottom-aligned to captionBottom, so the QR and the caption text share a
            // bottom edge.
            val qrCenterY = captionBottom - qrMetrics.height / 2f
            drawMiniQr(canvas, rc, rc.qrBitmap, qrMetrics, cardWidth - pad - 4f, qrCenterY)
        }

        // ── Inner Border ── (after all content)
        drawClippedInnerBorder(
            canvas, cardPath,
            if (n) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f) else SharePalette.DAY_CARD_BORDER,
            borderWidth = if (n) 0.8f else 0.6f
        )

        // No perforation fraction is passed; only the ticket reports one.
        return ShareCardRenderedOutput(bitmap, cardWidth, cardHeight)
    }

    // -----------------------------------------------------------------------
    // CLASSIC template
    // -----------------------------------------------------------------------
    private fun RenderContext.renderClassicCard(): ShareCardRenderedOutput {
        // Stack and grid apply only when more than one photo is shown with a non-single layout.
        // Otherwise the first photo, if any, becomes the single subject.
        val isStack = isMultiCollageActive && req.layout == ShareCardLayout.STACK
        val isGrid = isMultiCollageActive && req.layout == ShareCardLayout.GRID
        val single = if (!isMultiCollageActive) primarySinglePhoto else null
        val isCutout = single?.isCutout == true
        // Only the stack case needs its height up front; the other branches derive the stage
        // height from photo sizes.
        val stackHeight = if (isStack) measureStackHeight(req.photos) else 0f

        // Layout constants for the polaroid / sticker stage.
        val portraitMaxW = 244f
        // portraitMaxW is the fixed polaroid photo width for grids and single photos; the sticker
        // limits apply only to a single cutout.
        val portraitMaxH = 220f
        val stickerMaxW = 252f
        val stickerMaxH = 236f
        val stickerMinStageH = 196f
        // The polaroid paper adds 10pt at the top and sides, 15pt at the bottom, and a further
        // 12pt reserved below the frame.
        val paperPad = 10f
        val bottomPad = 15f
        val topPad = paperPad
        val footerBar = 12f

        // photoH: photo height inside the polaroid; stageBodyH: height reserved for the whole stage.
        var stickerW = 0f
        // stickerW and stickerH are set only in the cutout branch and read only when drawing that
        // branch.
        var stickerH = 0f
        val photoH: Float
        val stageBodyH: Float
        // Each branch sets both photoH and stageBodyH, so every layout reserves its own stage
        // height.
        when {
            isStack -> {
                photoH = portraitMaxH
                // Adds 8pt of slack around the stack, which is drawn 4pt below stageTop.
                stageBodyH = stackHeight + 8f
            }
            isGrid -> {
                // Width-to-height ratios, with both sides held at 1 or more so an empty bitmap
                // cannot divide by zero.
                val ratios = req.photos.map { it.bitmap.width.toFloat().coerceAtLeast(1f) / it.bitmap.height.toFloat().coerceAtLeast(1f) }
                photoH = ShareCardLayoutMath.computeGridHeight(ratios, portraitMaxW)
                stageBodyH = topPad + photoH + bottomPad + footerBar
            }
            isCutout -> {
                // Fits the cutout inside 252 × 236 while keeping its aspect ratio; a 1000 × 500
                // image becomes 252 × 126.
                val (fw, fh) = fitSize(single!!.bitmap.width, single.bitmap.height, stickerMaxW, stickerMaxH)
                stickerW = fw
                stickerH = fh
                photoH = portraitMaxH
                // The sticker stage is at least 196pt tall, or the fitted height plus 14pt when
                // that is larger.
                stageBodyH = max(stickerMinStageH, fh + 14f)
            }
            else -> {
                // With no photo at all, the empty-plate placeholder uses the fixed 220pt height.
                photoH = if (single == null) {
                    portraitMaxH
                } else {
                    // Clamps the aspect ratio to 0.86–1.3 so extreme images cannot make the
                    // polaroid too flat or too tall. For example 4000 × 3000 (1.33) becomes 1.3,
                    // giving 244 / 1.3 ≈ 188pt, and 3000 × 4000 (0.75) becomes 0.86, giving about
                    // 284pt.
                    val ratio = single.bitmap.width.toFloat().coerceAtLeast(1f) /
                        single.bitmap.height.toFloat().coerceAtLeast(1f)
                    (portraitMaxW / ratio.coerceIn(0.86f, 1.3f)).roundToInt().toFloat()
                }
                // 10 + 15 + 12 = 37pt of paper and padding around the photo height.
                stageBodyH = photoH + topPad + bottomPad + footerBar
            }
        }

        // Colors
        val bg = if (isNight) 0xFF221B15.toInt() else 0xFFEFE3CC.toInt()
        val borderColor = if (isNight) 0xFF3E3227.toInt() else 0xFFDFCFAF.toInt()
        val grainColor = if (isNight) 0xFFFFF0D2.toInt() else 0xFF6E4A22.toInt()
        val paperColor = if (isNight) 0xFF352B22.toInt() else 0xFFFBF7EE.toInt()
        val photoBg = if (isNight) 0xFF251E18.toInt() else 0xFFF4EFE4.toInt()
        val textPrimary = if (isNight) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val textSecondary = if (isNight) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val accentColor = if (isNight) 0xFF7E6E58.toInt() else 0xFFB1A488.toInt()
        val noteColor = if (isNight) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val outlineColor = if (isNight) 0xFFF0E9DA.toInt() else Color.WHITE

        // Measure variable-height content: title / meta / note / footer.
        val titlePaint = makeTextPaint(25f, fonts.shike, textPrimary, 0.5f)
        // Centred in 280pt. Drawing the layout at x = 26 puts its centre at 26 + 140 = 166, the
        // card's midline.
        val titleLayout = buildCenteredStaticLayout(req.title, titlePaint, 280f, maxLines = 2, lineSpacingAdd = 3f)
        val metaPaint = makeTextPaint(15.5f, fonts.shike, textSecondary)
        // The date line shrinks from 15.5pt toward at least 12.4pt to fit 280pt.
        val metaFontSize = fitSingleLineTextSize(localizedDateTime, metaPaint, 280f, minScale = 0.8f)
        metaPaint.textSize = metaFontSize
        val metaHeight = textLineHeight(metaPaint)
        val place = req.place.trim()
        val placePaint = makeTextPaint(12.5f, fonts.sansRegular, textSecondary)
        // The place is cut to one line ending in an ellipsis within 265.5pt, because the pin icon
        // takes the rest of the row.
        val placeEllipsized = if (place.isNotEmpty())
            TextUtils.ellipsize(place, placePaint, 265.5f.coerceAtLeast(60f), TextUtils.TruncateAt.END).toString()
        else null
        // A place row is at least 13pt tall, so the 10pt pin fits even when the text's line height
        // is smaller.
        val placeHeight = placeEllipsized?.let { max(13f, textLineHeight(placePaint)) } ?: 0f
        val notePaint = makeTextPaint(14f, fonts.shike, noteColor)
        // The note layout is 272pt wide and centred; it is drawn at x = (332 − 272) / 2 = 30.
        val noteLayout = noteText?.let { buildCenteredStaticLayout(it, notePaint, 272f.coerceAtLeast(80f), maxLines = 5, lineSpacingAdd = 3f) }
        // The QR is dropped when the mode is NONE, even if a bitmap was supplied.
        val bmQr = if (req.qrMode != ShareQrMode.NONE) qrBitmap else null
        val appName = context.getString(R.string.app_name)
        val footerPaint = makeTextPaint(14.5f, fonts.shike, accentColor, 1.2f)
        val footerHeight = textLineHeight(footerPaint)
        // bodyHeight must include exactly the blocks drawn below, each with its leading gap: 8
        // before the date, 7 before the place, 12 before the note, 16 before the 76pt QR tile.
        var bodyHeight = titleLayout.height + 8f + metaHeight
        placeEllipsized?.let { bodyHeight += placeHeight + 7f }
        noteLayout?.let { bodyHeight += it.height + 12f }
        if (bmQr != null) bodyHeight += 76f + 16f
        val cardWidth = 332f
        val topMargin = 32f
        val stageTop = topMargin
        val stageToBodyGap = 20f
        val bodyToFooterGap = 20f
        val bottomMargin = 22f
        // Sums the 32pt top margin, the stage, 20pt gaps on either side of the body, the footer
        // line and a 22pt bottom margin.
        val cardHeight = stageTop + stageBodyH + stageToBodyGap + bodyHeight + bodyToFooterGap + footerHeight + bottomMargin

        // Clip to rounded rect so the card respects smooth outer corners.
        val clipPath = Path().apply {
            // 16pt corner radius; the same path clips the background fill and the final border.
            addRoundRect(RectF(0f, 0f, cardWidth, cardHeight), 16f, 16f, Path.Direction.CW)
        }
        // The card is drawn at 3 px per point; this factor is also used to undo the scale for the
        // pixel-exact QR.
        val supersample = 3f
        val bmp = allocateOutputBitmap(cardWidth, cardHeight)
        val cv = Canvas(bmp)
        cv.scale(supersample, supersample)
        // Only the background and the grain dots are clipped; the photo frame and the other
        // content are drawn unclipped.
        cv.save()
        cv.clipPath(clipPath)
        cv.drawColor(bg)
        drawPaperGrainDots(cv, cardWidth, cardHeight, grainColor)
        cv.restore()

        val plateCenterX = cardWidth / 2f

        // ── Photo body ────────────────────────────────────────────────────
        if (isStack) {
            // The stack gets 264pt of width and starts 4pt below the stage top, which matches the
            // 8pt added to stageBodyH.
            drawStackCollage(cv, req.photos, plateCenterX, stageTop + 4f, 264f, stackHeight, req.seed, outlineColor, fonts.sansBold)
        } else {
            // Both the sticker and the polaroid are centred in the reserved stage; the polaroid is
            // nudged 2pt lower.
            val stageCenterY = stageBodyH / 2f + stageTop
            // A cutout is drawn as a free sticker with an outline and shadow, without a paper
            // frame, tilted by half the seed angle.
            if (isCutout) {
                drawStickerBitmap(
                    cv,
                    single!!.bitmap,
                    plateCenterX,
                    stageCenterY,
                    stickerW,
                    stickerH,
                    3f,
                    outlineColor,
                    lightZhengdianColors.softShadow.toArgb(),
                    shikeAngle(req.seed) * 0.5f
                )
            } else {
                // The polaroid is tilted by 0.4 × the seed angle, so the same seed always gives
                // the same tilt and tape.
                drawClassicPolaroidStageFrame(
                    canvas = cv,
                    centerX = plateCenterX,
                    centerY = stageCenterY + 2f,
                    photoW = portraitMaxW,
                    photoH = photoH,
                    sidePad = paperPad,
                    topPad = topPad,
                    bottomPad = bottomPad,
                    paperColor = paperColor,
                    isNight = isNight,
                    initialRotationDegrees = shikeAngle(req.seed) * 0.4f,
                    seed = req.seed
                ) { photoRect ->
                    if (isGrid) {
                        // The grid background under cutout cells depends on the theme.
                        val gridBg = if (isNight) photoBg
                            else SharePalette.withAlpha(0xFFEFE3CC.toInt(), 0.85f)
                        drawGridCollage(
                            cv, req.photos, photoRect.left, photoRect.top,
                            photoRect.width(), photoRect.height(), 2.5f, gridBg,
                            outlineColor, photoBg, fonts.sansBold
                        )
                    } else if (single != null) {
                        // An opaque single photo is center-cropped to fill the frame's photo
                        // window.
                        drawCenterCropBitmap(cv, single.bitmap, photoRect)
                    } else {
                        // With no photos, the window is filled flat and shows the empty-plate
                        // rings.
                        cv.drawRect(photoRect, Paint().apply { color = photoBg })
                        drawEmptyPlateIcon(cv, photoRect.centerX(), photoRect.centerY(), accentColor)
                    }
                }
            }
        }

        // The cup sticker sits with its unrotated bottom-right corner 30pt from the card's right
        // edge and 2pt below the stage, overlapping the stage's lower corner.
        req.cupStickerBitmap?.let { bm ->
            val shouldShow = shouldShowCupSticker
            if (shouldShow) {
                drawClassicCornerCupSticker(cv, bm, cardWidth - 30f, stageTop + stageBodyH + 2f)
            }
        }

        // ── Body text ─────────────────────────────────────────────────────
        var textY = stageTop + (stageBodyH + stageToBodyGap)
        drawStaticLayout(cv, titleLayout, 26f, textY)
        textY += titleLayout.height + 8f

        // The localized date line is centred on the card, using the size fitted during
        // measurement.
        drawCenteredText(cv, localizedDateTime, cardWidth / 2f, textY + metaHeight / 2f, metaPaint)
        textY += metaHeight

        // Location pin + text, centered as one row
        placeEllipsized?.let { text ->
            textY += 7f
            val rowH = placeHeight
            val rowCy = textY + rowH / 2f
            val pinSz = 10f
            val pinNudge = 4.5f
            // The row width is 14.5pt for the pin and its gap plus the text. The pin is centred
            // 5pt in, and the text starts at rowX + 10 + 4.5 = rowX + 14.5, so pin and text are
            // centred together.
            val fullW = 14.5f + placePaint.measureText(text)
            val rowX = cardWidth / 2f - fullW / 2f
            drawClassicLocationPin(cv, rowX + 5f, rowCy, textSecondary)
            drawSingleLineText(cv, text, pinNudge + (rowX + pinSz), rowCy, placePaint)
            textY += rowH
        }

        noteLayout?.let { layout ->
            textY += 12f
            // StaticLayout width here is the 272pt layout width, not the text width; the centred
            // alignment inside the layout handles short notes.
            val x = (cardWidth - layout.width) / 2f
            drawStaticLayout(cv, layout, x, textY)
            textY += layout.height
        }

        bmQr?.let { qr ->
            textY += 16f
            // The 76pt tile minus a 7pt inset on each side leaves 62pt, the size the QR bitmap was
            // generated for in render, or 186 px at 3 px per point.
            val qrSz = 76f
            val qrX = (cardWidth - qrSz) / 2f
            val qrRect = RectF(qrX, textY, qrX + qrSz, textY + qrSz)
            val qrBg = if (isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()
            cv.drawRoundRect(qrRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = qrBg
                setShadowLayer(6f, 0f, 2.5f, SharePalette.withAlpha(0xFF000000.toInt(), if (isNight) 0.30f else 0.10f))
            })
            // A 7pt inset leaves a light quiet margin around the code inside the tile.
            val qrInset = 7f
            val qrInner = RectF(qrRect.left + qrInset, qrRect.top + qrInset, qrRect.right - qrInset, qrRect.bottom - qrInset)
            // Draw the QR code at full output resolution without filtering so modules stay sharp.
            cv.save()
            // Undoes the 3× scale so the destination rectangle is given in output pixels; the QR's
            // 186 px then map one-to-one onto 186 px.
            cv.scale(1f / supersample, 1f / supersample)
            // Filtering, dithering and antialiasing are all off, so module edges are copied
            // without blending.
            cv.drawBitmap(
                qr,
                null,
                RectF(
                    qrInner.left * supersample,
                    qrInner.top * supersample,
                    qrInner.right * supersample,
                    qrInner.bottom * supersample
                ),
                Paint().apply {
                    isAntiAlias = false
                    isFilterBitmap = false
                    isDither = false
                }
            )
            // Restores the point scale before drawing the tile's outline.
            cv.restore()
            cv.drawRoundRect(qrRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.7f
                color = if (isNight) SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.18f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
            })
            // The cursor ends after the tile so the footer spacing starts below it.
            textY += qrSz
        }

        // ── Footer ────────────────────────────────────────────────────────
        textY += bodyToFooterGap
        val fCenterY = textY + footerHeight / 2f
        val footerTextWidth = footerPaint.measureText(appName)
        // Each decorative rule is 36pt long and sits 10pt from the app name on its side.
        val footerLineLen = 36f
        val footerGap = 10f
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            strokeCap = Paint.Cap.ROUND
            color = SharePalette.withAlpha(accentColor, if (isNight) 0.48f else 0.58f)
        }
        val centerX = cardWidth / 2f
        // The left rule ends 10pt before the centred text, and the right rule begins 10pt after
        // it.
        val leftLineEnd = centerX - footerTextWidth / 2f - footerGap
        cv.drawLine(leftLineEnd - footerLineLen, fCenterY, leftLineEnd, fCenterY, linePaint)
        drawCenteredText(cv, appName, centerX, fCenterY, footerPaint)
        val rightLineStart = centerX + footerTextWidth / 2f + footerGap
        cv.drawLine(rightLineStart, fCenterY, rightLineStart + footerLineLen, fCenterY, linePaint)

        // Border stroke
        drawClippedInnerBorder(cv, clipPath, borderColor, 0.6f)

        // The height is the one measured up front; nothing drawn after the measurement extends the
        // card.
        return ShareCardRenderedOutput(bmp, cardWidth, cardHeight)
    }

    /**
     * Draws a tilted paper frame with shadow, lets the caller paint into the clipped photo window,
     * then adds a faint outline and a tape strip. All coordinates inside are relative to the frame
     * centre after translating and rotating.
     */
    private fun drawClassicPolaroidStageFrame(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        sidePad: Float,
        topPad: Float,
        bottomPad: Float,
        paperColor: Int,
        isNight: Boolean,
        initialRotationDegrees: Float,
        seed: Int,
        drawContent: (RectF) -> Unit
    ) {
        // The frame is 2 × sidePad wider than the photo and topPad + bottomPad taller; 244pt with
        // 10pt sides gives 264pt.
        val frameW = sidePad * 2f + photoW
        val frameH = photoH + topPad + bottomPad
        // The frame is centred on the origin, so the rotation below turns it about its own centre.
        val frameRect = RectF(-frameW / 2f, -frameH / 2f, frameW / 2f, frameH / 2f)
        val photoRect = RectF(
            frameRect.left + sidePad,
            frameRect.top + topPad,
            frameRect.left + sidePad + photoW,
            frameRect.top + topPad + photoH
        )

        val shadowColor = if (isNight) {
            SharePalette.withAlpha(0xFF000000.toInt(), 0.36f)
        } else {
            SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        }

        // The outer save/restore pair undoes both the translate and the rotate, so the caller's
        // canvas matrix comes back unchanged.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(initialRotationDegrees)

        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = paperColor
            setShadowLayer(8f, 0f, 4f, shadowColor)
        }
        // The shadow is 8pt soft and offset 4pt downward; it is drawn only with the fill, not with
        // the outline.
        canvas.drawRoundRect(frameRect, 6f, 6f, framePaint)

        val clip = Path().apply { addRoundRect(photoRect, 3f, 3f, Path.Direction.CW) }

        // The inner save limits drawContent to the rounded photo window without losing the
        // rotation.
        canvas.save()
        canvas.clipPath(clip)
        // drawContent receives the photo rectangle in the rotated, centred frame space and must
        // draw relative to it.
        drawContent(photoRect)
        canvas.restore()

        // A 0.6pt outline drawn over the frame after the content, so photos never cover it.
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.6f
            color = if (isNight) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            } else {
                SharePalette.withAlpha(0xFF382C20.toInt(), 0.08f)
            }
        }
        canvas.drawRoundRect(frameRect, 6f, 6f, strokePaint)

        // The tape straddles the top edge at its centre; its colour and angle come from the seed,
        // so the look stays stable for the same seed.
        drawTapeStrip(
            canvas = canvas,
            centerX = 0f,
            centerY = frameRect.top,
            width = 54f,
            color = Tapes.at(seed).toArgb(),
            angle = shikeTapeAngle(seed) * 0.35f
        )
        canvas.restore()
    }

    /** Cup sticker in a slightly tilted paper frame whose unrotated bottom-right corner sits at ([rightX], [bottomY]). */
    private fun drawClassicCornerCupSticker(cv: Canvas, cup: Bitmap, rightX: Float, bottomY: Float) {
        // Fits the cup image inside 61 × 71 using the layout math.
        val fitSize = ShareCardLayoutMath.fitCupStickerSize(cup.width, cup.height, 61f, 71f)
        val w = fitSize.first
        val h = fitSize.second
        // 7pt of frame is added to each dimension, leaving a 3.5pt margin on every side of the
        // image.
        val frameW = w + 7f
        val frameH = 7f + h
        // Converts the given bottom-right corner into a centre so the frame can rotate around
        // itself.
        val cx = rightX - frameW / 2f
        val cy = bottomY - frameH / 2f
        cv.save()
        cv.translate(cx, cy)
        // A fixed −6° tilt; the corner position refers to the frame before this rotation.
        cv.rotate(-6f)
        val frameRect = RectF(-frameW / 2f, -frameH / 2f, frameW / 2f, frameH / 2f)
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFAF9F5.toInt()
            setShadowLayer(6f, 0f, 3f, SharePalette.withAlpha(0xFF000000.toInt(), 0.22f))
        }
        cv.drawRoundRect(frameRect, 6f, 6f, framePaint)
        val imageRect = RectF(-w / 2f, -h / 2f, w / 2f, h / 2f)
        val clip = Path().apply { addRoundRect(imageRect, 4f, 4f, Path.Direction.CW) }
        cv.save()
        cv.clipPath(clip)
        // The image is stretched to the fitted rectangle and clipped to 4pt corners.
        cv.drawBitmap(cup, null, imageRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        cv.restore()
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.7f
            color = SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
        }
        cv.drawRoundRect(frameRect, 6f, 6f, strokePaint)
        // Undoes the translate and rotate for the caller.
        cv.restore()
    }

    /** Classic location pin — fine stroke pin path around ([centerX], [centerY]). */
    private fun drawClassicLocationPin(cv: Canvas, centerX: Float, centerY: Float, color: Int) {
        // One round-capped, round-joined stroke paint draws the whole pin outline.
        val strokeAt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.15f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
        // Pin body: head arc slightly above center, then downward tail
        val headR = 3.6f
        val headCY = centerY - 1.3f
        // The tip sits 4.8pt below centre, and the head centre 1.3pt above it.
        val tip = centerY + 4.8f

        // Android arc angles run clockwise from the positive x axis. Starting at 150° and sweeping
        // 240° goes from the lower left, over the top, to the lower right, leaving a 120° gap at
        // the bottom for the tail.
        val pinPath = Path().apply {
            // Head circle arc
            addArc(RectF(centerX - headR, headCY - headR, centerX + headR, headR + headCY), 150f, 240f)
            // Tail point
            lineTo(centerX, tip)
            // Closing the path draws the second tail edge from the tip back to the arc's start,
            // which completes the teardrop.
            close()
        }
        // A filled 1.2pt dot at the head centre finishes the icon.
        cv.drawPath(pinPath, strokeAt)

        // Inner dot
        cv.drawCircle(centerX, headCY, 1.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    /*
     * Draws the share card templates onto bitmaps.
     */
    private fun renderReceiptCard(rc: RenderContext): ShareCardRenderedOutput {
        // The receipt is 332pt wide with 20pt side padding, leaving 292pt for content.
        val width = 332f
        val padX = 20f
        val innerWidth = width - padX * 2

        val night = rc.isNight
        val cardBg = if (night) 0xFF231B15.toInt() else 0xFFF8F5EE.toInt()
        val textColor = if (night) 0xFFF0E6D6.toInt() else 0xFF26201A.toInt()
        val separatorColor = if (night) 0xFF524335.toInt() else 0xFF382C20.toInt()
        val dashColor = if (night) 0xFF524335.toInt() else 0xFFB9AD9B.toInt()
        val secondaryText = if (night) 0xFFA8967D.toInt() else 0xFF5E5347.toInt()
        val metaText = if (night) 0xFFA8967D.toInt() else 0xFF7C7064.toInt()
        val miniQrForeground = if (night) 0xFFA8967D.toInt() else 0xFF6E6256.toInt()
        val quoteColor = if (night) 0xFFCBBBA6.toInt() else 0xFF4B3E31.toInt()
        val pickupCodeColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val thankAccent = if (night) 0xFF7E6E58.toInt() else 0xFF8C8072.toInt()
        val stageTint = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        // Header, subtitle, double rule, date/time row, optional place, dashed separator, visual
        // stage, separator, title with code, optional spec and note, separator, then footer, in
        // the same order in both the measurement and the drawing.
        val headerText = rc.context.getString(R.string.share_receipt_header)
        val headerTracking = 3.2f
        val headerPaint = makeTextPaint(
            sizePt = 15.5f,
            typeface = rc.fonts.sansBold,
            color = textColor,
            trackingPt = headerTracking,
        )
        // The header is drawn centred with 3.2pt tracking.
        val headerH = textLineHeight(headerPaint)
        val subTitle = "ZHENGDIAN · PERSONAL FOOD LOG"
        val subPaint = makeTextPaint(9f, rc.fonts.monoMedium, metaText, trackingPt = 0.9f)
        // The subtitle is a fixed Latin string, drawn at 9pt in the medium monospace face.
        val subH = textLineHeight(subPaint)
        val headerGap = 4f
        val subGap = 6f
        // The double rule takes 4pt: two 1pt bars with a 2pt gap.
        val ruleBlockH = 4f
        // An empty place gives no line; otherwise it is prefixed with a fixed label and kept to
        // one line.
        val placeText = rc.req.place
            .takeIf { it.isNotEmpty() }
            ?.let { "PLACE: $it" }
        val placePaint = makeTextPaint(10.5f, rc.fonts.monoMedium, secondaryText)
        // The date row is drawn with the place line's paint.
        val dateRowH = textLineHeight(placePaint)
        // The place line uses the full 292pt and is ellipsized on overflow.
        val placeLayout = placeText?.let { buildStaticLayout(it, placePaint, innerWidth, 1) }
        // The date block is the date/time row plus, when present, a 3pt gap and the place line.
        val dateH = dateRowH + (placeLayout?.let { it.height + 3f } ?: 0f)
        // This config fills a single opaque photo edge to edge at 292 × 184 and draws grids and
        // stacks at the full content width.
        val mediaCfg = StageConfig(
            stageWidth = innerWidth,
            singlePhotoHeight = 184f,
            fillSinglePhoto = true,
            wrapSinglePhotoInPolaroid = false,
            stickerOutlineColor = stageTint,
            polaroidStageBackground = false,
        )
        // The measured height is reused when drawing, and again for the frame around an opaque
        // single photo.
        val mediaMeasured = measureVisualStage(rc, mediaCfg)

        val normalizedCodeInput = rc.normalizedPickupCode
        // Without a pickup code the slot shows a multiplication sign and the two-digit photo count
        // with a minimum of 1, so three photos print "× 03" and zero photos "× 01".
        val pickupCode = normalizedCodeInput
            ?: "× ${String.format(Locale.US, "%02d", rc.req.photos.size.coerceAtLeast(1))}"
        // A real code is drawn larger (20pt) and heavier than the photo-count fallback (15.5pt).
        val pickupPaint = makeTextPaint(
            sizePt = if (rc.normalizedPickupCode != null) 20f else 15.5f,
            typeface = if (rc.normalizedPickupCode != null) rc.fonts.monoHeavy else rc.fonts.monoBold,
            color = pickupCodeColor,
        )
        // The code is measured once and right-aligned against the content edge when drawn.
        val pickupWidth = pickupPaint.measureText(pickupCode)
        val pickupHeight = textLineHeight(pickupPaint)
        val titleGap = 8f
        // The title takes what is left after the code and an 8pt gap, but never less than 80pt, so
        // a very long code can overlap the title.
        val titleWidth = (innerWidth - pickupWidth - titleGap).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(17.5f, rc.fonts.sansBold, textColor, trackingPt = 0.4f)
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleWidth, 2)
        // The title block is as tall as the taller of the title and the code.
        val titleBlockH = max(titleLayout.height.toFloat(), pickupHeight)

        val specPaint = makeTextPaint(11f, rc.fonts.sansMedium, miniQrForeground)
        // The spec text is inserted into a formatted string resource and may wrap to two lines.
        val specLayout = rc.pickupSpecText?.let { spec ->
            buildStaticLayout(
                rc.context.getString(R.string.share_spec_fmt, spec),
                specPaint,
                innerWidth,
                2,
            )
        }
        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, quoteColor)
        // The note is wrapped in curly quotation marks before layout, so the marks count toward
        // the five-line limit.
        val noteLayout = rc.noteText
            ?.let { "“${it}”" }
            ?.let {
                buildStaticLayout(
                    it,
                    notePaint,
                    innerWidth,
                    5,
                    2.5f,
                )
            }

        // The body is the title block plus each optional block with its leading gap (5 for the
        // spec, 8 for the note), matching the drawing order.
        var bodyH = titleBlockH
        specLayout?.let { bodyH += it.height + 5f }
        noteLayout?.let { bodyH += it.height + 8f }

        // Null metrics mean no QR and no reserved footer space.
        val qrMetrics = measureMiniQr(rc, miniQrForeground)
        val miniQrGap = 10f
        // Footer text shares the row with the QR; it keeps at least 80pt.
        val footerTextW = (innerWidth - (qrMetrics?.let { it.width + miniQrGap } ?: 0f)).coerceAtLeast(80f)
        val footerTitlePaint = makeTextPaint(12f, rc.fonts.shike, secondaryText)
        // The footer title joins the app name and the journal label with a middle dot.
        val footerTitle = "${rc.context.getString(R.string.app_name)} · ${rc.context.getString(R.string.share_personal_food_journal)}"
        val footerTitleLayout = buildStaticLayout(footerTitle, footerTitlePaint, footerTextW, 1)
        val thankYouPaint = makeTextPaint(8.5f, rc.fonts.monoMedium, thankAccent, trackingPt = 0.6f)
        val thankYouLayout = buildStaticLayout(
            "THANK YOU FOR EATING WELL",
            thankYouPaint,
            footerTextW,
            1,
        )
        // Two footer lines separated by 3pt; the block is centred against the QR when the QR is
        // taller.
        val footerTextH = footerTitleLayout.height + 3f + thankYouLayout.height
        // The footer height is the taller of the text pair and the QR.
        val footerH = max(footerTextH, qrMetrics?.height ?: 0f)

        val topPadding = 19f
        val bottomPadding = 19f
        val sectionGap = 10f
        val dashH = 3f

        // The total must list every vertical piece in drawing order: header, 4 gap, subtitle, 6
        // gap, 4pt rule, 19pt top padding, then three separated sections of 10 + 3 + 10pt each,
        // the footer and 19pt bottom padding.
        val totalHeight = headerH + headerGap + subH + subGap + ruleBlockH +
            topPadding + sectionGap + dateH +
            sectionGap + dashH + sectionGap + mediaMeasured.height +
            sectionGap + dashH + sectionGap + bodyH +
            sectionGap + dashH + sectionGap + footerH +
            bottomPadding

        // The same zig-zag path is used to fill the background and to clip the inner border.
        val zigZagClipPath = buildZigZagReceiptPath(width, totalHeight)
        // The receipt is not clipped; the path fill alone leaves the areas outside the teeth
        // transparent.
        val receiptBitmap = allocateOutputBitmap(width, totalHeight)
        val receiptCanvas = Canvas(receiptBitmap)
        val scale = 3f
        receiptCanvas.scale(scale, scale)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardBg }
        // Filling the path rather than the canvas keeps the spaces between teeth transparent.
        receiptCanvas.drawPath(zigZagClipPath, bgPaint)

        // Drawing starts 19pt down, the top padding counted in totalHeight.
        var cursor = topPadding
        // The header and subtitle are centred at the middle of their own line heights.
        drawCenteredText(receiptCanvas, headerText, width / 2f, cursor + headerH / 2f, headerPaint)
        cursor += headerH + headerGap

        drawCenteredText(receiptCanvas, subTitle, width / 2f, cursor + subH / 2f, subPaint)
        cursor += subH + subGap

        // Double rule under the header.
        val ruleTopPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = separatorColor }
        val ruleY = cursor
        // The rule's first 1pt bar sits at the top of the 4pt block.
        receiptCanvas.drawRect(padX, ruleY, padX + innerWidth, ruleY + 1f, ruleTopPaint)
        // The second bar sits 3pt lower, leaving a 2pt gap.
        receiptCanvas.drawRect(padX, ruleY + 3f, padX + innerWidth, ruleY + 4f, ruleTopPaint)
        // The rule block and a section gap precede the date row.
        cursor += ruleBlockH + sectionGap

        // Fixed Latin labels with ISO-style date and 24-hour time from the Locale.US formatters.
        val leftPosix = "DATE: ${rc.dateOnlyPosix}"
        val rightPosix = "TIME: ${rc.timeOnlyPosix}"
        // The date and time share one row drawn with the place paint, with the time right-aligned.
        val dateMidY = cursor + dateRowH / 2f
        drawSingleLineText(receiptCanvas, leftPosix, padX, dateMidY, placePaint)
        val rightW = placePaint.measureText(rightPosix)
        drawSingleLineText(receiptCanvas, rightPosix, padX + innerWidth - rightW, dateMidY, placePaint)
        cursor += dateRowH
        // The place line appears only when the place text is non-empty.
        if (placeLayout != null) {
            drawStaticLayout(receiptCanvas, placeLayout, padX, cursor + 3f)
            cursor += 3f + placeLayout.height
        }
        // Each dashed separator follows a 10pt gap, sits 1.5pt into its 3pt band, and is followed
        // by another 10pt gap.
        cursor += sectionGap
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap
        // The stage is centred on the receipt and begins at the cursor, using the config measured
        // above.
        drawVisualStage(receiptCanvas, rc, mediaCfg, mediaMeasured, width / 2f, cursor)

        // The rectangle spans the full content width at the measured stage height; it is used only
        // for the outline below.
        val stageRect = RectF(padX, cursor, padX + innerWidth, cursor + mediaMeasured.height)
        val usesSinglePhoto = !rc.isMultiCollageActive && rc.primarySinglePhoto != null
        // Cutouts and the cup-sticker arrangement have transparent or irregular edges, so they get
        // no rectangular frame.
        val isTransparentSingle = usesSinglePhoto &&
            (rc.primarySinglePhoto?.isCutout == true || rc.shouldShowCupSticker)
        // Only an opaque single photo gets a thin frame.
        if (usesSinglePhoto && !isTransparentSingle) {
            // A 1pt stroke with 4pt corners sits over the photo's edge.
            receiptCanvas.drawRoundRect(
                stageRect,
                4f,
                4f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 1f
                    color = if (night) {
                        SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.14f)
                    } else {
                        SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
                    }
                },
            )
        }
        // The cursor advances past the stage before the second separator.
        cursor += mediaMeasured.height + sectionGap
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap

        // The title is drawn at the left edge and the code at the right, both on the title's first
        // baseline.
        drawStaticLayout(receiptCanvas, titleLayout, padX, cursor)
        receiptCanvas.drawText(
            pickupCode,
            padX + innerWidth - pickupWidth,
            cursor + firstLineBaseline(titleLayout),
            pickupPaint,
        )
        // Uses the taller of title and code, the same value added to bodyH.
        cursor += titleBlockH

        // Each optional block is drawn after its gap and advances the cursor by gap plus height.
        specLayout?.let {
            drawStaticLayout(receiptCanvas, it, padX, cursor + 5f)
            cursor += 5f + it.height
        }
        noteLayout?.let {
            drawStaticLayout(receiptCanvas, it, padX, cursor + 8f)
            cursor += 8f + it.height
        }
        // The third separator precedes the footer.
        cursor += sectionGap
        drawReceiptDash(receiptCanvas, padX, padX + innerWidth, cursor + 1.5f, dashColor)
        cursor += dashH + sectionGap

        val footerTop = cursor
        val footerMid = footerTop + footerH / 2f
        // The text pair is centred vertically on the footer midline.
        drawStaticLayout(receiptCanvas, footerTitleLayout, padX, footerMid - footerTextH / 2f)
        drawStaticLayout(receiptCanvas, thankYouLayout, padX, footerMid - footerTextH / 2f + footerTitleLayout.height + 3f)
        // The mini QR is right-aligned to the content edge and centred on the footer midline.
        if (rc.qrBitmap != null && qrMetrics != null) {
            drawMiniQr(receiptCanvas, rc, rc.qrBitmap!!, qrMetrics, padX + innerWidth, footerMid)
        }

        // The border is clipped to the zig-zag path, so it follows the teeth.
        drawClippedInnerBorder(
            canvas = receiptCanvas,
            shapePath = zigZagClipPath,
            color = if (night) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            } else {
                SharePalette.DAY_CARD_BORDER
            },
            borderWidth = if (night) 0.8f else 0.6f,
        )

        // No perforation fraction is passed for receipts.
        return ShareCardRenderedOutput(
            bitmap = receiptBitmap,
            widthPt = width,
            heightPt = totalHeight,
        )
    }

    /**
     * Lays out the darkroom template: a sprocket-hole header strip, a rounded stage panel with a
     * film stamp at its bottom right, a title with an optional code, an optional note, a thin rule
     * and a footer with place, brand and an optional mini QR.
     */
    private fun renderDarkroomCard(rc: RenderContext): ShareCardRenderedOutput {
        val width = 332f
        val padX = 18f

        val night = rc.isNight
        val cardBg = if (night) 0xFF1F1812.toInt() else 0xFFF4ECE0.toInt()
        val stageBg = if (night) 0xFF2C221A.toInt() else 0xFFE8DEC9.toInt()
        val textColor = if (night) 0xFFF0E6D6.toInt() else 0xFF382C20.toInt()
        val labelColor = if (night) 0xFFA8967D.toInt() else 0xFF8A7A63.toInt()
        val footerTextColor = if (night) 0xFF8A7862.toInt() else 0xFF8A7A63.toInt()
        val quoteColor = if (night) 0xFFCBBBA6.toInt() else 0xFF5C4B38.toInt()
        val pickupColor = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt()
        val stageTint = if (night) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()

        // The sprocket colour also tints the header text.
        val sprocketColor = if (night) {
            SharePalette.withAlpha(0xFFA8967D.toInt(), 0.75f)
        } else {
            SharePalette.withAlpha(0xFF7D6B55.toInt(), 0.85f)
        }

        // The header text is a fixed Latin string drawn between the two sprocket groups.
        val headerInk = "ZHENGDIAN · 400"
        // The kicker label in the footer depends only on the theme.
        val kicker = rc.context.getString(
            if (night) R.string.share_late_night_log else R.string.share_film_journal,
        )

        val headerLetterSpacing = 1.4f
        val headerPaint = makeTextPaint(9.5f, rc.fonts.monoMedium, sprocketColor, trackingPt = headerLetterSpacing)
        // The header line is at least 7pt tall, so a 7pt sprocket hole always fits its centre
        // line.
        val headerH = max(7f, textLineHeight(headerPaint))

        // The stage content sits 12pt inside the panel on every side, so its width is 332 − 36 −
        // 24 = 272pt.
        val mediaBorderInset = 12f
        // A single opaque photo fills 272 × 204; collages use the full 272pt width.
        val mediaCfg = StageConfig(
            stageWidth = width - padX * 2 - mediaBorderInset * 2,
            singlePhotoHeight = 204f,
            fillSinglePhoto = true,
            wrapSinglePhotoInPolaroid = false,
            stickerOutlineColor = stageTint,
            polaroidStageBackground = false,
        )
        val mediaMeasured = measureVisualStage(rc, mediaCfg)
        // The film stamp uses the apostrophe, two-digit year, month and day format.
        val caption = rc.filmStampPosix
        val captionHeight = 22f
        // The panel height is the stage plus a 12pt inset above, a 22pt caption band and a 12pt
        // inset below; the stamp sits in the bottom-right of that band.
        val mediaContentH = mediaMeasured.height + mediaBorderInset + captionHeight + mediaBorderInset

        // No pickup badge while the cup sticker is shown.
        val code = if (!rc.shouldShowCupSticker) rc.pickupCodeBadgeText else null
        // The code is drawn in the bold monospace face at 12pt.
        val codePaint = makeTextPaint(12f, rc.fonts.monoBold, pickupColor)
        val codeGap = 8f
        // codeW includes the 8pt gap before the code, so the title width and the code position
        // both subtract it.
        val codeW = if (code != null) codePaint.measureText(code) + codeGap else 0f

        // The title width excludes the code and its gap, with at least 80pt.
        val titleW = (width - padX * 2 - codeW).coerceAtLeast(80f)
        val titlePaint = makeTextPaint(
            sizePt = 19.5f,
            typeface = rc.fonts.sansSemibold,
            color = textColor,
            trackingPt = 0.6f,
        )
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleW, 2)

        val notePaint = makeTextPaint(14.5f, rc.fonts.shike, quoteColor)
        val noteLayout = rc.noteText
            ?.let { buildStaticLayout(it, notePaint, width - padX * 2, 5, 3f) }

        // The body is the title plus an optional 7pt gap and note.
        val bodyH = titleLayout.height + (noteLayout?.let { it.height + 7f } ?: 0f)

        val qrMetrics = measureMiniQr(rc, labelColor)
        val qrGap = 10f
        // The footer text keeps at least 80pt beside the QR.
        val footerW = (width - padX * 2 - (qrMetrics?.let { it.width + qrGap } ?: 0f)).coerceAtLeast(80f)
        val placeText = rc.req.place.takeIf { it.isNotEmpty() }
        val footerLine = placeText?.let {
            buildStaticLayout(it, makeTextPaint(12f, rc.fonts.sansRegular, labelColor), footerW, 1)
        }
        val brandInk = "${rc.context.getString(R.string.app_name)} · $kicker"
        val brandPaint = makeTextPaint(12.5f, rc.fonts.shike, footerTextColor)
        val brandLayout = buildStaticLayout(brandInk, brandPaint, footerW, 1)
        // The footer text is the optional place line plus a 4pt gap, then the brand line.
        val footerTextH = (footerLine?.let { it.height + 4f } ?: 0f) + brandLayout.height
        // The footer height is the taller of the text column and the QR.
        val footerH = max(footerTextH, qrMetrics?.height ?: 0f)

        val headerTitleGap = 13f
        val contentGap = 13f
        val ruleGap = 13f
        // The total is the 18pt top margin, header, 13pt gap, panel, 13pt gap, body, 13pt, 1pt
        // rule, 13pt, footer and an 18pt bottom margin.
        val totalHeight = headerH + 18f + headerTitleGap + mediaContentH + contentGap + bodyH +
            ruleGap + 1f + ruleGap + footerH + 18f

        // The card corners are 15pt and the stage panel corners 9pt.
        val cornerRadius = 15f
        val stageRadius = 9f
        val clip = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width, totalHeight),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW,
            )
        }
        // The bitmap height is rounded up from totalHeight × 3.
        val darkroomOutputBitmap = allocateOutputBitmap(width, totalHeight)
        val SubmissionCanvas = Canvas(darkroomOutputBitmap)
        val scale = 3f
        SubmissionCanvas.scale(scale, scale)

        // The clip covers only the background and the glow; the sprockets, panel and text are
        // drawn unclipped.
        SubmissionCanvas.save()
        SubmissionCanvas.clipPath(clip)
        // The base colour is painted first, then the radial glow on top of it.
        SubmissionCanvas.drawColor(cardBg)
        // Soft radial glow in the upper part of the card.
        val ambientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The glow colour depends on the theme: a warm tint at night, a light tint by day.
        val ambientColor = if (night) {
            SharePalette.withAlpha(0xFFE8915A.toInt(), 0.09f)
        } else {
            SharePalette.withAlpha(0xFFFFFDF8.toInt(), 0.55f)
        }
        // The glow is centred horizontally at 28% of the card height with a 210pt radius and fades
        // to transparent; CLAMP keeps everything beyond the radius transparent.
        ambientPaint.shader = RadialGradient(
            width / 2f,
            totalHeight * 0.28f,
            210f,
            intArrayOf(ambientColor, Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The rectangle covers the whole card, and the shader decides where the glow is visible.
        SubmissionCanvas.drawRect(0f, 0f, width, totalHeight, ambientPaint)
        SubmissionCanvas.restore()

        // The header strip's centre line is 18pt from the top plus half the header height.
        val stripY = headerH / 2f + 18f
        // Each group spans 2 × 19 + 11 = 49pt. Starting at 20 and 263 puts the groups at 20–69 and
        // 263–312, each 20pt from its card edge.
        val stripLeftX = 20f
        val stripRightX = 263f
        drawSprocketGroup(SubmissionCanvas, stripLeftX, stripY, night)
        drawCenteredText(SubmissionCanvas, headerInk, width / 2f, stripY, headerPaint)
        drawSprocketGroup(SubmissionCanvas, stripRightX, stripY, night)

        // The panel starts below the 18pt margin, the header and the 13pt gap, matching the order
        // in totalHeight.
        val stageTop = headerH + headerTitleGap + 18f
        // The panel spans the card width inside the 18pt side padding.
        val stageRect = RectF(padX, stageTop, width - padX, stageTop + mediaContentH)
        val stagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = stageBg }
        SubmissionCanvas.drawRoundRect(stageRect, stageRadius, stageRadius, stagePaint)

        // The stage is drawn 12pt inside the panel top; the 22pt caption band below it stays free
        // for the stamp.
        drawVisualStage(SubmissionCanvas, rc, mediaCfg, mediaMeasured, width / 2f, stageRect.top + mediaBorderInset)

        val stampPaint = makeTextPaint(
            sizePt = 11f,
            typeface = rc.fonts.monoSemibold,
            color = if (night) 0xFFE8915A.toInt() else 0xFFD9722E.toInt(),
            trackingPt = 0.8f,
        )
        val stampW = stampPaint.measureText(caption)
        val stampH = textLineHeight(stampPaint)
        // The stamp box is 12pt wider and 4pt taller than its text and is anchored to the panel's
        // inner bottom-right corner, 12pt in from each edge.
        val stampRect = RectF(
            stageRect.right - mediaBorderInset - (stampW + 12f),
            stageRect.bottom - mediaBorderInset - (stampH + 4f),
            stageRect.right - mediaBorderInset,
            stageRect.bottom - mediaBorderInset,
        )
        val stampRectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (night) {
                SharePalette.withAlpha(0xFF16100C.toInt(), 0.65f)
            } else {
                SharePalette.withAlpha(0xFFF4ECE0.toInt(), 0.88f)
            }
            // The shadow has no offset, so it spreads evenly around the stamp box; it is stronger
            // at night.
            setShadowLayer(4f, 0f, 0f, SharePalette.withAlpha(pickupColor, if (night) 0.45f else 0.18f))
        }
        SubmissionCanvas.drawRoundRect(stampRect, 4f, 4f, stampRectPaint)

        // The thin outline around the stamp is drawn only in the day theme.
        if (!night) {
            val innerStamp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.6f
                color = SharePalette.withAlpha(0xFFD9722E.toInt(), 0.22f)
            }
            SubmissionCanvas.drawRoundRect(stampRect, 4f, 4f, innerStamp)
        }

        drawCenteredText(SubmissionCanvas, caption, stampRect.centerX(), stampRect.centerY(), stampPaint)

        // The panel outline is drawn after the stage so it sits over any content touching the
        // panel edge.
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = SharePalette.withAlpha(textColor, 0.08f)
        }
        SubmissionCanvas.drawRoundRect(stageRect, stageRadius, stageRadius, borderPaint)

        // Text starts 13pt below the panel.
        var y = stageTop + (mediaContentH + contentGap)
        drawStaticLayout(SubmissionCanvas, titleLayout, padX, y)
        if (code != null) {
            // codeW − codeGap is the code's text width, so this x right-aligns the code at 18pt
            // from the card's right edge.
            SubmissionCanvas.drawText(
                code,
                width - padX - codeW + codeGap,
                y + firstLineBaseline(titleLayout),
                codePaint,
            )
        }
        y += titleLayout.height

        if (noteLayout != null) {
            drawStaticLayout(SubmissionCanvas, noteLayout, padX, y + 7f)
            y += 7f + noteLayout.height
        }

        // A 1pt rule with 13pt gaps on each side separates the body from the footer.
        y += ruleGap
        val timeLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        timeLinePaint.color = SharePalette.withAlpha(textColor, 0.12f)
        SubmissionCanvas.drawRect(padX, y, width - padX, y + 1f, timeLinePaint)
        y += 1f + ruleGap

        // The footer text and the QR are centred on one midline.
        val footerMid = y + footerH / 2f
        // With no place line, only the brand line is drawn, centred on its own.
        footerLine?.let {
            drawStaticLayout(SubmissionCanvas, it, padX, footerMid - footerTextH / 2f)
            drawStaticLayout(SubmissionCanvas, brandLayout, padX, footerMid - footerTextH / 2f + it.height + 4f)
        } ?: run {
            drawStaticLayout(SubmissionCanvas, brandLayout, padX, footerMid - footerTextH / 2f)
        }
        // The QR is right-aligned to the padding edge.
        if (rc.qrBitmap != null && qrMetrics != null) {
            drawMiniQr(SubmissionCanvas, rc, rc.qrBitmap!!, qrMetrics, width - padX, footerMid)
        }

        // The border is clipped to the card shape, so only the inner half of the doubled stroke
        // shows.
        drawClippedInnerBorder(
            canvas = SubmissionCanvas,
            shapePath = clip,
            color = if (night) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.16f)
            } else {
                SharePalette.DAY_CARD_BORDER
            },
            borderWidth = if (night) 1f else 0.6f,
        )

        // No perforation fraction is passed.
        return ShareCardRenderedOutput(
            bitmap = darkroomOutputBitmap,
            widthPt = width,
            heightPt = totalHeight,
        )
    }

    /**
     * Lays out the poster template: a full-bleed background (spotlight gradient, photo grid,
     * blurred backdrop with stack, or a single photo), a top header line, an optional centred
     * stage or cup ticket, and a translucent content box at the bottom with title, code, place,
     * note and an optional mini QR. The card is at least 446pt tall.
     */
    private fun renderPosterCard(rc: RenderContext): ShareCardRenderedOutput {
        val pad = 16f
        val headerSidePad = 20f
        // The card is 332pt wide; the content box is inset 16pt on each side.
        val cardW = 332f
        // Output is 3 px per point, the same factor used by allocateOutputBitmap's default.
        val density = 3f

        // The spotlight stage on a light background needs dark header text
        val usesPosterSpotlightStage = ShareCardLayoutMath.usesPosterSpotlightStage(
            rc.req.photos.size,
            rc.isMultiCollageActive,
            rc.primarySinglePhoto?.isCutout == true,
            rc.req.layout,
            rc.req.photos.isNotEmpty() && rc.req.photos.all { it.isCutout }
        )
        // Dark header text is used only in the day theme over the spotlight stage; every other
        // case draws light text over a darkening overlay.
        val darkHeaderText = !rc.isNight && usesPosterSpotlightStage

        // Measure header
        val brandText = rc.context.getString(R.string.app_name) + " · " + rc.context.getString(R.string.nav_journal)
        // The header's colour is chosen from the same darkHeaderText flag as the date.
        val brandPaint = makeTextPaint(14.5f, rc.fonts.shike, if (darkHeaderText) 0xFF382C20.toInt() else 0xFFFFFDF9.toInt())
        val dateTextPaint = makeTextPaint(11f, rc.fonts.monoMedium,
            if (darkHeaderText) SharePalette.withAlpha(0xFF382C20.toInt(), 0.75f) else SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.92f))
        // Light header text gets a 3pt dark shadow, offset 1pt downward, to stay readable over
        // photos.
        if (!darkHeaderText) {
            val shadowColor = SharePalette.withAlpha(0xFF000000.toInt(), 0.42f)
            val shadowRadius = 3f
            val shadowDy = 1f
            brandPaint.setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor)
            dateTextPaint.setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor)
        }
        // The brand and the date share one row whose height is the taller of the two.
        val brandLineHeight = textLineHeight(brandPaint)
        val dateLineHeight = textLineHeight(dateTextPaint)
        val headerTextBlockHeight = maxOf(brandLineHeight, dateLineHeight)
        val headerTopPadding = 18f
        val headerBottomPadding = 12f
        // The header band is 18pt + text row + 12pt; the stage area begins below it.
        val headerHeight = headerTopPadding + headerTextBlockHeight + headerBottomPadding
        // detailGap separates the header from the stage slot; detailSlotBottomPadding keeps the
        // stage or cup 12pt above the content box.
        val detailGap = 20f
        val detailSlotBottomPadding = 12f

        // Photo stage
        val cfg = StageConfig(296f, 214f, false, false, if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFFFDF9.toInt(), false)
        // The visual stage is measured only for the spotlight case; the other cases draw photos as
        // the background instead.
        val measuredStage = if (usesPosterSpotlightStage) measureVisualStage(rc, cfg) else null
        // Outside the spotlight case, a shown cup sticker gets a flattened ticket up to 94 × 126pt
        // above the content box.
        val cupStickerSize = if (!usesPosterSpotlightStage && rc.shouldShowCupSticker && rc.req.cupStickerBitmap != null) {
            measureFlattenedCupTicketSize(rc.req.cupStickerBitmap, 94f, 126f)
        } else null

        // Details (mini QR)
        val captionColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.84f) else 0xFF8A7A63.toInt()
        // The QR caption colour depends on the theme.
        val qrMetrics = measureMiniQr(rc, captionColor)
        val qrGap = 10f
        // The box's inner text width is 332 − 2 × 16 − 2 × 14 = 272pt, shared by the text column
        // and the QR with its 10pt gap.
        val textColumnW = (272f - (if (qrMetrics != null) qrMetrics.width + qrGap else 0f)).coerceAtLeast(80f)

        // Pickup badge
        val pickupBadgePaint = makeTextPaint(11.5f, rc.fonts.monoBold, if (rc.isNight) 0xFFE8915A.toInt() else 0xFFD9722E.toInt())
        // The code is hidden while the cup sticker shows.
        val pickupBadgeText = if (rc.shouldShowCupSticker) null else rc.pickupCodeBadgeText
        val pickupBadgeSpace = 8f
        // The badge width includes its 8pt leading gap.
        val pickupBadgeWidth = if (pickupBadgeText != null) pickupBadgePaint.measureText(pickupBadgeText) + pickupBadgeSpace else 0f
        // The title width leaves room for the code, but keeps at least 60pt.
        val titleMaxW = (textColumnW - pickupBadgeWidth).coerceAtLeast(60f)

        // Title
        val titlePaint = makeTextPaint(18.5f, rc.fonts.sansSemibold,
            if (rc.isNight) 0xFFFFFDF9.toInt() else 0xFF382C20.toInt(), trackingPt = 0.6f)
        // At most two lines, ellipsized at the end.
        val titleLayout = buildStaticLayout(rc.req.title, titlePaint, titleMaxW, 2)

        // Place
        val placePaint = makeTextPaint(11.5f, rc.fonts.sansRegular,
            if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.76f) else 0xFF8A7A63.toInt())
        // An empty place gives no line.
        val placeText = rc.req.place.takeIf { it.isNotEmpty() }
        val placeLayout = placeText?.let { buildStaticLayout(it, placePaint, textColumnW, 1) }

        // Note
        val notePaint = makeTextPaint(14f, rc.fonts.shike,
            if (rc.isNight) 0xFFF3DFC8.toInt() else 0xFF5C4B38.toInt())
        // The note wraps over at most five lines with 2pt extra spacing.
        val noteLayout = rc.noteText?.let { buildStaticLayout(it, notePaint, textColumnW, 5, 2f) }

        // Calculate dimensions
        val detailSlotHeight = when {
            // The slot height is the gap plus the stage for the spotlight case, the cup height
            // plus both gaps for the cup case, or just the gap otherwise.
            measuredStage != null -> detailGap + measuredStage.height
            cupStickerSize != null -> cupStickerSize.second + detailGap + detailSlotBottomPadding
            else -> detailGap
        }

        // Text block
        var textBlockH = titleLayout.height.toFloat()
        // The text block is the title plus 4pt + place and 7pt + note when present, in drawing
        // order.
        if (placeLayout != null) textBlockH += 4 + placeLayout.height
        if (noteLayout != null) textBlockH += 7 + noteLayout.height

        // The box has 14pt of horizontal padding on each side.
        val innerPad = 14f
        val qrHeight = qrMetrics?.height ?: 0f
        // The box content is as tall as the taller of the text block and the QR.
        val topInfoHeight = maxOf(textBlockH, qrHeight)
        // 26pt adds 13pt above and below the content inside the box.
        val contentHeight = topInfoHeight + 26f
        // The card is at least 446pt. A short text block therefore still gives a tall poster, and
        // the extra space goes to the stage slot.
        val cardHeight = maxOf(446f, headerHeight + detailSlotHeight + contentHeight + 16f)

        // Create bitmap
        val clipRect = RectF(0f, 0f, cardW, cardHeight)
        // 16pt corner radius; the same path clips the background and the final border.
        val clipPath = Path().apply {
            addRoundRect(clipRect, 16f, 16f, Path.Direction.CW)
        }
        // The bitmap is allocated at 3 px per point, rounded up in height.
        val outputBitmap = allocateOutputBitmap(cardW, cardHeight)
        val canvas = Canvas(outputBitmap)
        // Everything after this call is in points.
        canvas.scale(density, density)
        // The clip stays active for the background and the overlay, until the restore below.
        canvas.save()
        // The background layers are clipped to the rounded card so photos do not show in the
        // corners.
        canvas.clipPath(clipPath)

        // Draw background
        if (usesPosterSpotlightStage) {
            // A two-colour radial gradient centred at 40% of the height with a 250pt radius; CLAMP
            // paints the outer colour beyond the radius.
            val bgColor = if (rc.isNight) 0xFF6E4A2E.toInt() else 0xFFF5EDE0.toInt()
            val midColor = if (rc.isNight) 0xFF241811.toInt() else 0xFFE2D2BA.toInt()
            val posterBgGradient = intArrayOf(bgColor, midColor)
            // The spotlight gradient is painted as the card background.
            val posterBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    cardW / 2f, cardHeight * 0.4f, 250f,
                    posterBgGradient, floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, cardW, cardHeight, posterBgPaint)
        } else if (rc.isMultiCollageActive) {
            // Multi-photo posters draw their collage as the full background instead of in a stage.
            when (rc.req.layout) {
                // A grid fills the entire card with 2pt gaps between cells.
                ShareCardLayout.GRID -> {
                    val gridBg = if (rc.isNight) 0xFF241811.toInt() else 0xFFF4EFE4.toInt()
                    val outlineColor = if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt()
                    drawGridCollage(
                        canvas, rc.req.photos, 0f, 0f, cardW, cardHeight, 2f,
                        if (rc.isNight) 0xFF3D2A1D.toInt() else 0xFFEDE3D2.toInt(),
                        outlineColor, gridBg, rc.fonts.sansBold
                    )
                }
                else -> {
                    // The blurred backdrop prefers the first opaque photo and falls back to the
                    // first photo when all are cutouts; first() is reached only with a non-empty
                    // list, because multi-collage implies two or more photos.
                    val backdropSource = rc.req.photos.firstOrNull { !it.isCutout }
                        ?: rc.req.photos.first()
                    // The backdrop is a blurred thumbnail stretched to the card.
                    drawBlurredPosterBackdrop(canvas, backdropSource.bitmap, cardW, cardHeight, rc.isNight)
                    // The stack is measured on the photo list and placed at the full 296pt stage
                    // width.
                    val stageHeight = measureStackHeight(rc.req.photos)
                    // The stack is centred vertically, then raised 26pt to leave room for the
                    // content box.
                    val stageTop = (cardHeight - stageHeight) / 2f - 26f
                    val stageCenterX = cardW / 2f
                    // The sticker outline colour depends on the theme.
                    drawStackCollage(canvas, rc.req.photos, stageCenterX, stageTop, 296f, stageHeight, rc.req.seed,
                        if (rc.isNight) 0xFFF0E9DA.toInt() else 0xFFFBF7EE.toInt(), rc.fonts.sansBold)
                }
            }
        } else {
            // A single photo, cutout or not, is center-cropped over the whole card; with no photos
            // nothing is drawn here.
            rc.primarySinglePhoto?.let { photo ->
                drawCenterCropBitmap(canvas, photo.bitmap, RectF(0f, 0f, cardW, cardHeight))
            }
        }

        // The gradient overlay applies to every non-spotlight background.
        if (!usesPosterSpotlightStage) {
            // Stops at 0, 18%, about 40% and 100% darken the top for the header, clear the middle,
            // and darken again toward the bottom, more strongly at night.
            val gradientStops = floatArrayOf(0f, 0.18f, if (rc.isNight) 0.4f else 0.42f, 1f)
            // Overlay colours depend on the theme.
            val gradientColors = if (rc.isNight) {
                intArrayOf(
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.58f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.24f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.05f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.84f)
                )
            } else {
                intArrayOf(
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.5f),
                    SharePalette.withAlpha(0xFF140E0A.toInt(), 0.18f),
                    0x00000000,
                    SharePalette.withAlpha(0xFF261B12.toInt(), 0.22f)
                )
            }
            // A vertical linear gradient from the top edge to the bottom edge.
            val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, 0f, cardHeight,
                    gradientColors, gradientStops, Shader.TileMode.CLAMP
                )
            }
            // The overlay covers the whole card within the rounded clip.
            canvas.drawRect(0f, 0f, cardW, cardHeight, overlayPaint)
        }

        // Ends the rounded clip; the header, stage and content box below are drawn unclipped.
        canvas.restore()

        // The brand is left-aligned and the date right-aligned, 20pt from each edge, on one centre
        // line.
        val brandCenterY = headerTopPadding + headerTextBlockHeight / 2f
        drawSingleLineText(canvas, brandText, headerSidePad, brandCenterY, brandPaint)
        // The short timestamp uses the Locale.US pattern.
        val dateStr = rc.dateShortPosix
        val dateW = dateTextPaint.measureText(dateStr)
        // Right-aligns the date by subtracting its measured width.
        drawSingleLineText(canvas, dateStr, cardW - headerSidePad - dateW, brandCenterY, dateTextPaint)

        // The content box is anchored 16pt above the bottom edge; the stage slot takes whatever
        // height lies above it.
        val detailSlotTop = cardHeight - pad - contentHeight
        // The spotlight stage is centred in the space between the header and a point 12pt above
        // the content box.
        if (usesPosterSpotlightStage && measuredStage != null) {
            // Centres the measured stage in the available gap: half of the leftover space goes
            // above it.
            val stageTop = headerHeight + ((detailSlotTop - detailSlotBottomPadding - headerHeight) - measuredStage.height) / 2f
            drawVisualStage(canvas, rc, cfg, measuredStage, cardW / 2f, stageTop)
        } else if (cupStickerSize != null) {
            // The cup ticket is placed only when a bitmap exists, even though its size was
            // measured from the same bitmap.
            rc.req.cupStickerBitmap?.let { cupStickerBitmap ->
                val cupWidth = cupStickerSize.first
                val cupHeight = cupStickerSize.second
                // The ticket's right edge sits 2pt inside the box's right edge at 314pt.
                val cupRight = cardW - pad - 2f
                val centerX = cupRight - cupWidth / 2f
                // The ticket's bottom sits 12pt above the content box.
                val centerY = detailSlotTop - detailSlotBottomPadding - cupHeight / 2f
                // Tilts 3.5° with a 32pt tape; the size limits match those used to measure
                // cupStickerSize.
                drawFlattenedCupTicket(canvas, cupStickerBitmap, centerX, centerY, 94f, 126f, 3.5f, 32f)
            }
        }

        // Content card
        val contentBox = RectF(pad, detailSlotTop, cardW - pad, detailSlotTop + contentHeight)
        // The box background is translucent, so the photo or gradient behind it stays faintly
        // visible.
        val cardBgColor = if (rc.isNight) SharePalette.withAlpha(0xFF1D1510.toInt(), 0.76f) else SharePalette.withAlpha(0xFFFBF4E6.toInt(), 0.88f)
        val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardBgColor
        }
        // 13pt corners for both the fill and the outline.
        canvas.drawRoundRect(contentBox, 13f, 13f, cardBgPaint)

        val borderColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.2f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.9f
            color = borderColor
        }
        // A 0.9pt outline drawn over the fill.
        canvas.drawRoundRect(contentBox, 13f, 13f, borderPaint)

        // Draw content
        val contentCenterY = contentBox.centerY()
        // The text block is centred vertically in the box, independent of the QR height.
        val textBlockTop = contentCenterY - textBlockH / 2f
        // Text starts 14pt inside the box.
        val textStartX = contentBox.left + innerPad
        val textStartY = textBlockTop

        // The title is drawn at the start of the text block.
        drawStaticLayout(canvas, titleLayout, textStartX, textStartY)
        // The code follows the widest title line, capped at the title width, on the first
        // baseline.
        pickupBadgeText?.let { badgeText ->
            val titleWidthFitted = maxLineWidth(titleLayout)
            // Caps the position so a title wrapped to full width keeps the code inside the
            // reserved space.
            val effectiveTitleWidth = titleWidthFitted.coerceAtMost(titleMaxW)
            // The 8pt gap separates the code from the title's text.
            val badgeStartX = textStartX + effectiveTitleWidth + pickupBadgeSpace
            val badgeBaseline = textStartY + firstLineBaseline(titleLayout)
            canvas.drawText(badgeText, badgeStartX, badgeBaseline, pickupBadgePaint)
        }

        // The cursor moves down from the title through the optional blocks with their 4pt and 7pt
        // gaps.
        var yPos = textStartY + titleLayout.height.toFloat()
        // The place line is drawn when present.
        placeLayout?.let {
            yPos += 4
            drawStaticLayout(canvas, it, textStartX, yPos)
            yPos += it.height.toFloat()
        }
        // The note is drawn last, so the cursor is not advanced after it.
        noteLayout?.let {
            yPos += 7
            drawStaticLayout(canvas, it, textStartX, yPos)
        }

        // QR code
        rc.qrBitmap?.let { qr ->
            qrMetrics?.let { metrics ->
                drawMiniQr(canvas, rc, qr, metrics, contentBox.right - innerPad, contentCenterY)
            }
        }

        // Inner border
        val innerBorderColor = if (rc.isNight) SharePalette.withAlpha(0xFFFFFDF9.toInt(), 0.14f) else SharePalette.DAY_CARD_BORDER
        // The border is clipped to the rounded card shape.
        drawClippedInnerBorder(canvas, clipPath, innerBorderColor, if (rc.isNight) 0.8f else 0.6f)

        // No perforation fraction is passed.
        return ShareCardRenderedOutput(outputBitmap, cardW, cardHeight)
    }

    /**
     * Returns the stage height, and for some cases the grid height or a single-photo box size,
     * that drawVisualStage later draws into. The branch order (no photos, one shown photo with or
     * without cup, grid, stack) must match drawVisualStage exactly, or the drawing will not fit
     * the reserved height.
     */
    private fun measureVisualStage(rc: RenderContext, cfg: StageConfig): StageMeasured {
        // The name refers to the cup bitmap, which is non-null only when the sticker is set to
        // show.
        val cupStickerSize = if (rc.shouldShowCupSticker) rc.req.cupStickerBitmap else null
        // With no photos, the stage shows either the cup ticket alone or the empty-plate
        // placeholder.
        if (rc.req.photos.isEmpty()) {
            return if (cupStickerSize != null) {
                // The lone cup ticket is limited to 56% of the stage width or 158pt, whichever is
                // smaller; at a 288pt stage that is 158pt.
                val maxW = minOf(cfg.stageWidth * 0.56f, 158f)
                // The stage is at least 186pt tall, or the ticket height from
                // measureFlattenedCupTicketSize when that is taller.
                StageMeasured(maxOf(186f, measureFlattenedCupTicketSize(cupStickerSize, maxW, 196f).second))
            } else {
                // The empty-plate placeholder uses a fixed 148pt stage.
                StageMeasured(148f)
            }
        }
        // The first photo is the subject whenever the multi-photo layout is not active.
        val photo = rc.primarySinglePhoto
        // A single shown photo takes one of five sub-cases; with a cup sticker it sits beside the
        // cup ticket.
        if (!rc.isMultiCollageActive && photo != null) {
            return if (cupStickerSize != null) {
                // The cup ticket next to a photo is limited to 41% of the stage width or 114pt,
                // and 156pt tall.
                val cupSize = measureFlattenedCupTicketSize(cupStickerSize, minOf(cfg.stageWidth * 0.41f, 114f), 156f)
                // A cutout fits within 56% of the stage width by 174pt; an opaque photo becomes a
                // small square polaroid whose height is the photo edge plus 7pt top and 19pt
                // bottom padding.
                val photoBlockHeight = if (photo.isCutout) fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth * 0.56f, 174f).second
                    else cfg.stageWidth * 0.46f + 7f + 19f
                // The pair needs at least 184pt, at least the photo block plus 10pt, and at least
                // the cup height.
                StageMeasured(maxOf(184f, maxOf(photoBlockHeight + 10f, cupSize.second)))
            } else if (photo.isCutout) {
                // A solo cutout fits within 72% of the width and the configured photo height, plus
                // 10pt of room.
                val photoSize = fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth * 0.72f, cfg.singlePhotoHeight)
                // The fitted size is returned so drawStickerBitmap uses the same box.
                StageMeasured(photoSize.second + 10f, 0f, photoSize)
            } else if (cfg.wrapSinglePhotoInPolaroid) {
                // A polaroid photo is 20pt narrower than the stage at the configured height.
                val photoSize = cfg.stageWidth - 20f to cfg.singlePhotoHeight
                // 9pt top padding, the photo, 23pt bottom padding, then 18pt more room; for 204pt
                // this totals 254pt.
                StageMeasured(9f + cfg.singlePhotoHeight + 23f + 8f + 10f, 0f, photoSize)
            } else if (cfg.fillSinglePhoto) {
                // Fill mode uses the full stage at the configured height, whatever the photo's
                // aspect ratio.
                val photoSize = cfg.stageWidth to cfg.singlePhotoHeight
                StageMeasured(cfg.singlePhotoHeight, 0f, photoSize)
            } else {
                // Otherwise the photo is fitted inside the stage without cropping, keeping its
                // aspect ratio.
                val photoSize = fitSize(photo.bitmap.width, photo.bitmap.height, cfg.stageWidth, cfg.singlePhotoHeight)
                StageMeasured(photoSize.second, 0f, photoSize)
            }
        }
        // Any layout other than GRID in multi-photo mode is drawn as a stack.
        return if (rc.req.layout == ShareCardLayout.GRID) {
            // A polaroid-wrapped grid is 20pt narrower, matching the single polaroid photo.
            val collageW = if (cfg.wrapSinglePhotoInPolaroid) cfg.stageWidth - 20f else cfg.stageWidth
            // Grid ratios guard the height with maxOf(1, …) so a zero-height bitmap cannot divide
            // by zero.
            val collageH = ShareCardLayoutMath.computeGridHeight(rc.req.photos.map { it.bitmap.width.toFloat() / maxOf(1, it.bitmap.height) }, collageW)
            // A wrapped grid adds the same 9 + 23 + 8 + 10pt frame room as a single polaroid.
            val height = if (cfg.wrapSinglePhotoInPolaroid) 9f + collageH + 23f + 8f + 10f else collageH
            // The grid height is stored separately because drawVisualStage needs it for the inner
            // collage, not the outer stage.
            StageMeasured(height, collageH)
        } else {
            // The stack gets 8pt of slack, split as 4pt above and below when drawn.
            StageMeasured(measureStackHeight(rc.req.photos) + 8f)
        }
    }

    /**
     * Draws the stage measured by measureVisualStage, with its top at topY and horizontally
     * centred on centerX. Branches mirror the measurement, and every sub-drawing centres itself at
     * topY + half the measured height except the fill and grid cases, which start at topY.
     */
    private fun drawVisualStage(
        canvas: Canvas,
        rc: RenderContext,
        cfg: StageConfig,
        measured: StageMeasured,
        centerX: Float,
        topY: Float,
    ) {
        // The cup bitmap is used only when the sticker is set to show.
        val cupBitmap = rc.req.cupStickerBitmap.takeIf { rc.shouldShowCupSticker }
        // With no photos, draw the lone ticket or the empty plate and return.
        if (rc.req.photos.isEmpty()) {
            when {
                cupBitmap != null -> {
                    // The same width limit as in measurement, so the ticket fits the measured
                    // height.
                    val size = minOf(cfg.stageWidth * 0.56f, 158f)
                    // Tilted 1.8° with a 48pt tape.
                    drawFlattenedCupTicket(
                        canvas = canvas,
                        bitmap = cupBitmap,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f,
                        maxWidth = size,
                        maxHeight = 196f,
                        rotationDegrees = 1.8f,
                        tapeWidth = 48f,
                    )
                }
                else -> drawEmptyPlateIcon(
                    canvas = canvas,
                    centerX = centerX,
                    centerY = topY + measured.height / 2f,
                    color = if (rc.isNight) -8491432 else -5135224,
                )
            }
            // Nothing else applies to a photo-less stage.
            return
        }

        // The first photo is used when the multi-photo layout is off.
        val singlePhoto = rc.primarySinglePhoto
        // Single-photo cases follow.
        if (!rc.isMultiCollageActive && singlePhoto != null) {
            // Photo and cup ticket are drawn side by side.
            if (cupBitmap != null) {
                // The limits match the measurement so the ticket fits.
                val cupSize = measureFlattenedCupTicketSize(
                    bitmap = cupBitmap,
                    maxWidth = minOf(cfg.stageWidth * 0.41f, 114f),
                    maxHeight = 156f,
                )
                // A cutout uses its fitted size; an opaque photo uses the outer size of its small
                // polaroid.
                val photoSize = if (singlePhoto.isCutout) {
                    fitSize(
                        srcW = singlePhoto.bitmap.width,
                        srcH = singlePhoto.bitmap.height,
                        maxW = cfg.stageWidth * 0.56f,
                        maxH = 174f,
                    )
                } else {
                    // The square polaroid photo edge is 46% of the stage width; on 288pt that is
                    // 132.48pt.
                    val edge = cfg.stageWidth * 0.46f
                    // The outer polaroid is 14pt wider (7pt sides) and 26pt taller (7 top, 19
                    // bottom) than the photo; for 132.48 that gives 146.48 × 158.48.
                    edge + 14f to edge + 26f
                }
                // Photo and cup ticket overlap by 10pt and are centered together.
                val combinedWidth = photoSize.first - 10f + cupSize.first
                // The left edge of the combined group, so that photo and ticket are centred
                // together as one unit.
                val leftEdge = centerX - combinedWidth / 2f
                val photoCenterX = leftEdge + photoSize.first / 2f
                // The ticket starts 10pt before the photo's right edge, so it overlaps the photo.
                val cupCenterX = leftEdge + photoSize.first - 10f + cupSize.first / 2f
                // The ticket is drawn first, so the photo is painted over the overlap.
                drawFlattenedCupTicket(
                    canvas = canvas,
                    bitmap = cupBitmap,
                    centerX = cupCenterX,
                    centerY = topY + measured.height / 2f,
                    maxWidth = minOf(cfg.stageWidth * 0.41f, 114f),
                    maxHeight = 156f,
                    rotationDegrees = 3.2f,
                    tapeWidth = 38f,
                )
                // A cutout photo is drawn as an outlined sticker at a fixed −2.2° tilt.
                if (singlePhoto.isCutout) {
                    drawStickerBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        centerX = photoCenterX,
                        centerY = topY + measured.height / 2f,
                        boxW = photoSize.first,
                        boxH = photoSize.second,
                        outlinePt = 3f,
                        outlineColor = cfg.stickerOutlineColor,
                        shadowColor = lightZhengdianColors.softShadow.toArgb(),
                        angleDeg = -2.2f,
                    )
                } else {
                    // An opaque photo is drawn as a small tilted polaroid without tape, the photo
                    // center-cropped to a square.
                    drawEmbeddedPolaroidCard(
                        canvas = canvas,
                        centerX = photoCenterX,
                        centerY = topY + measured.height / 2f,
                        photoW = cfg.stageWidth * 0.46f,
                        photoH = cfg.stageWidth * 0.46f,
                        sidePad = 7f,
                        topPad = 7f,
                        bottomPad = 19f,
                        outerCorner = 5f,
                        innerCorner = 3f,
                        angleDeg = -1.8f,
                        isNight = rc.isNight,
                        showTape = false,
                        tapeWidth = 0f,
                        tapeAngle = 0f,
                    ) { drawCenterCropBitmap(canvas, singlePhoto.bitmap, it) }
                }
            } else {
                // Uses the measured box; falls back to full stage width at the configured height
                // if measurement gave none.
                val boxSize = measured.soloPhotoSize ?: (cfg.stageWidth to cfg.singlePhotoHeight)
                // A solo cutout is drawn as an outlined sticker at 0.35 × the seed angle.
                if (singlePhoto.isCutout) {
                    drawStickerBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f,
                        boxW = boxSize.first,
                        boxH = boxSize.second,
                        outlinePt = 3f,
                        outlineColor = cfg.stickerOutlineColor,
                        shadowColor = lightZhengdianColors.softShadow.toArgb(),
                        angleDeg = shikeAngle(rc.req.seed) * 0.35f,
                    )
                } else if (cfg.wrapSinglePhotoInPolaroid) {
                    // A wrapped polaroid is drawn 4pt below centre, with tape and a −1° tilt.
                    drawEmbeddedPolaroidCard(
                        canvas = canvas,
                        centerX = centerX,
                        centerY = topY + measured.height / 2f + 4f,
                        photoW = boxSize.first,
                        photoH = boxSize.second,
                        sidePad = 9f,
                        topPad = 9f,
                        bottomPad = 23f,
                        outerCorner = 6f,
                        innerCorner = 3f,
                        angleDeg = -1f,
                        isNight = rc.isNight,
                        showTape = true,
                        tapeWidth = 54f,
                        tapeAngle = shikeTapeAngle(rc.req.seed) * 0.35f,
                    ) { drawCenterCropBitmap(canvas, singlePhoto.bitmap, it) }
                } else if (cfg.fillSinglePhoto) {
                    // Fill mode crops to the box from topY downward, so the photo covers the
                    // measured stage exactly.
                    drawCenterCropBitmap(
                        canvas = canvas,
                        bitmap = singlePhoto.bitmap,
                        dst = RectF(
                            centerX - boxSize.first / 2f,
                            topY,
                            centerX + boxSize.first / 2f,
                            topY + boxSize.second,
                        ),
                    )
                } else {
                    // The fitted photo is centred vertically in the stage and clipped to 4pt
                    // corners.
                    val dst = RectF(
                        centerX - boxSize.first / 2f,
                        topY + measured.height / 2f - boxSize.second / 2f,
                        centerX + boxSize.first / 2f,
                        topY + measured.height / 2f + boxSize.second / 2f,
                    )
                    // The clip rounds the photo's corners to 4pt.
                    val clip = Path().apply {
                        addRoundRect(
                            dst,
                            4f,
                            4f,
                            Path.Direction.CW,
                        )
                    }
                    canvas.save()
                    canvas.clipPath(clip)
                    // The bitmap is scaled to the fitted rectangle; because the rectangle keeps
                    // the aspect ratio, nothing is cropped or stretched.
                    canvas.drawBitmap(
                        singlePhoto.bitmap,
                        null,
                        dst,
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                    canvas.restore()
                }
            }
            // The single-photo path ends here, so the multi-photo cup overlay below is not drawn
            // for it.
            return
        }

        // The stage edges are used for the grid clip and for the cup overlay.
        val gridLeft = centerX - cfg.stageWidth / 2f
        val gridRight = centerX + cfg.stageWidth / 2f
        // The bottom of the measured stage.
        val gridBottom = topY + measured.height
        // GRID multi-photo layout follows.
        if (rc.req.layout == ShareCardLayout.GRID) {
            // Matches measurement: 20pt narrower inside a polaroid.
            val collageWidth = if (cfg.wrapSinglePhotoInPolaroid) cfg.stageWidth - 20f else cfg.stageWidth
            // The inner grid height from measurement, not the outer stage height.
            val collageHeight = measured.gridHeight
            // The background colour behind cutout cells depends on polaroidStageBackground and the
            // theme.
            val pendingBackdrop = when {
                cfg.polaroidStageBackground -> if (rc.isNight) -15002352 else -725020
                else -> if (rc.isNight) -13753316 else SharePalette.withAlpha(-1055796, 0.85f)
            }
            // The grid background colour depends only on the theme.
            val filled = if (rc.isNight) -15002352 else -725020
            // A wrapped grid is drawn inside a tilted polaroid with tape.
            if (cfg.wrapSinglePhotoInPolaroid) {
                drawEmbeddedPolaroidCard(
                    canvas = canvas,
                    centerX = centerX,
                    centerY = topY + measured.height / 2f + 4f,
                    photoW = collageWidth,
                    photoH = collageHeight,
                    sidePad = 9f,
                    topPad = 9f,
                    bottomPad = 23f,
                    outerCorner = 6f,
                    innerCorner = 3f,
                    angleDeg = -0.8f,
                    isNight = rc.isNight,
                    showTape = true,
                    tapeWidth = 58f,
                    tapeAngle = shikeTapeAngle(rc.req.seed) * 0.35f,
                ) { innerRect ->
                    drawGridCollage(
                        canvas = canvas,
                        photos = rc.req.photos,
                        left = innerRect.left,
                        top = innerRect.top,
                        width = innerRect.width(),
                        height = innerRect.height(),
                        gap = 2.5f,
                        cutoutBgColor = pendingBackdrop,
                        cutoutOutlineColor = cfg.stickerOutlineColor,
                        gridBgColor = filled,
                        extraFont = rc.fonts.sansBold,
                    )
                }
            } else {
                // An unwrapped grid is anchored at the stage's top-left with its measured height
                // and clipped to 4pt corners.
                val clipRect = RectF(gridLeft, topY, gridLeft + collageWidth, topY + collageHeight)
                val clip = Path().apply {
                    addRoundRect(
                        clipRect,
                        4f,
                        4f,
                        Path.Direction.CW,
                    )
                }
                // The clip keeps the grid's corners rounded.
                canvas.save()
                canvas.clipPath(clip)
                drawGridCollage(
                    canvas = canvas,
                    photos = rc.req.photos,
                    left = clipRect.left,
                    top = clipRect.top,
                    width = clipRect.width(),
                    height = clipRect.height(),
                    gap = 2.5f,
                    cutoutBgColor = pendingBackdrop,
                    cutoutOutlineColor = cfg.stickerOutlineColor,
                    gridBgColor = filled,
                    extraFont = rc.fonts.sansBold,
                )
                canvas.restore()
            }
        } else {
            // The stack draws 4pt below the top and is 8pt shorter than the stage, undoing the
            // slack added in measurement.
            drawStackCollage(
                canvas = canvas,
                photos = rc.req.photos,
                centerX = centerX,
                top = topY + 4f,
                width = cfg.stageWidth,
                height = measured.height - 8f,
                angleSeed = rc.req.seed,
                cutoutOutlineColor = cfg.stickerOutlineColor,
                extraFont = rc.fonts.sansBold,
            )
        }

        // In multi-photo mode the cup appears as a small badge 6pt inside the stage's bottom-right
        // corner, carrying the pickup code.
        cupBitmap?.let {
            drawMiniCupStickerOverlayBadge(
                canvas = canvas,
                bitmap = it,
                codeText = rc.pickupCodeBadgeText,
                rightX = gridRight - 6f,
                bottomY = gridBottom - 6f,
                monoHeavy = rc.fonts.monoHeavy,
            )
        }
    }

    /**
     * Returns the outer size of a flattened cup ticket: the fitted image plus a 10pt frame on each
     * axis, and 7pt more height, which covers the 3.5pt downward shift and the tape applied when
     * drawing.
     */
    private fun measureFlattenedCupTicketSize(
        bitmap: Bitmap,
        maxWidth: Float,
        maxHeight: Float,
    ): Pair<Float, Float> {
        // Uses the same fit as drawFlattenedCupTicket, so the measured and drawn sizes agree.
        val size = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            maxWidth,
            maxHeight,
        )
        return size.first + 10f to size.second + 10f + 7f
    }

    /**
     * Draws a cup image in a rounded, shadowed frame with 5pt margins, tilted and topped with a
     * tape strip. The image is stretched to the fitted size, so its aspect ratio is kept.
     */
    private fun drawFlattenedCupTicket(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        maxWidth: Float,
        maxHeight: Float,
        rotationDegrees: Float,
        tapeWidth: Float,
    ) {
        // Fits the bitmap into the given limits.
        val size = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            maxWidth,
            maxHeight,
        )
        val photoWidth = size.first
        val photoHeight = size.second
        // 10pt added per axis gives a 5pt margin on each side.
        val ticketWidth = photoWidth + 10f
        val ticketHeight = photoHeight + 10f

        // The outer save/restore undoes the translate and rotate.
        canvas.save()
        // Shifts 3.5pt downward.
        canvas.translate(centerX, centerY + 3.5f)
        // The rotation turns the ticket about its own centre.
        canvas.rotate(rotationDegrees)
        val outerRect = RectF(
            -ticketWidth / 2f,
            -ticketHeight / 2f,
            ticketWidth / 2f,
            ticketHeight / 2f,
        )
        // The frame fill carries an 7pt shadow offset 4pt downward.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -329227
            setShadowLayer(7f, 0f, 4f, SharePalette.withAlpha(-16777216, 0.16f))
            canvas.drawRoundRect(outerRect, 7f, 7f, this)
        }

        // The image rectangle is centred in the frame.
        val photoRect = RectF(
            -photoWidth / 2f,
            -photoHeight / 2f,
            photoWidth / 2f,
            photoHeight / 2f,
        )
        // The clip rounds the image to 4.5pt corners.
        val clip = Path().apply {
            addRoundRect(photoRect, 4.5f, 4.5f, Path.Direction.CW)
        }
        canvas.save()
        // The clip is undone right after drawing the image.
        canvas.clipPath(clip)
        canvas.drawBitmap(
            bitmap,
            null,
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()

        // A 0.8pt outline over the frame.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = SharePalette.withAlpha(-13095904, 0.14f)
            canvas.drawRoundRect(outerRect, 7f, 7f, this)
        }
        // The tape straddles the frame's top edge, 1pt above, at a fixed −9°.
        drawTapeStrip(
            canvas = canvas,
            centerX = 0f,
            centerY = outerRect.top - 1f,
            width = tapeWidth,
            color = -6510197,
            angle = -9f,
        )
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Draws the small cup thumbnail used over multi-photo stages, with the optional pickup code in
     * a pill below it. The whole badge is positioned by its bottom-right corner and then tilted
     * 4.5°.
     */
    private fun drawMiniCupStickerOverlayBadge(
        canvas: Canvas,
        bitmap: Bitmap,
        codeText: String?,
        rightX: Float,
        bottomY: Float,
        monoHeavy: Typeface,
    ) {
        // The thumbnail fits within 48 × 60.
        val stickerSize = ShareCardLayoutMath.fitCupStickerSize(
            bitmap.width,
            bitmap.height,
            48f,
            60f,
        )
        val stickerWidth = stickerSize.first
        val stickerHeight = stickerSize.second
        // A 3pt frame on each side.
        val frameWidth = stickerWidth + 6f
        val frameHeight = stickerHeight + 6f

        // The code is drawn at 8.5pt in the heaviest monospace face.
        val codePaint = makeTextPaint(
            sizePt = 8.5f,
            typeface = monoHeavy,
            color = -2526674,
        )
        // The pill is 10pt wider and 3pt taller than its text; both are zero with no code.
        val codeWidth = codeText?.let { codePaint.measureText(it) + 10f } ?: 0f
        val codeHeight = codeText?.let { textLineHeight(codePaint) + 3f } ?: 0f
        // The badge is as wide as the wider of the frame and the pill.
        val badgeWidth = maxOf(frameWidth, codeWidth)
        // The height is the frame, plus a 2pt gap and the pill when a code exists.
        val badgeHeight = (if (codeText != null) codeHeight + 2f else 0f) + frameHeight

        canvas.save()
        // Moves the origin to the badge centre, computed from the bottom-right anchor.
        canvas.translate(rightX - badgeWidth / 2f, bottomY - badgeHeight / 2f)
        // Rotates about the badge centre.
        canvas.rotate(4.5f)

        // The frame sits at the top of the badge.
        val frameTop = -badgeHeight / 2f
        // The frame is horizontally centred on the badge.
        val outerRect = RectF(
            -frameWidth / 2f,
            frameTop,
            frameWidth / 2f,
            frameHeight + frameTop,
        )
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -329227
            setShadowLayer(5f, 0f, 3f, SharePalette.withAlpha(-16777216, 0.22f))
            canvas.drawRoundRect(outerRect, 5.5f, 5.5f, this)
        }

        // The image is inset 3pt inside the frame.
        val photoRect = RectF(
            outerRect.left + 3f,
            outerRect.top + 3f,
            outerRect.right - 3f,
            outerRect.bottom - 3f,
        )
        val photoPath = Path().apply {
            addRoundRect(photoRect, 3.5f, 3.5f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(photoPath)
        canvas.drawBitmap(
            bitmap,
            null,
            photoRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.restore()

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = SharePalette.withAlpha(-13095904, 0.18f)
            canvas.drawRoundRect(outerRect, 5.5f, 5.5f, this)
        }

        // The pill is drawn only when a code exists.
        codeText?.let {
            // The pill sits 2pt below the frame.
            val labelTop = outerRect.bottom + 2f
            val labelRect = RectF(
                -codeWidth / 2f,
                labelTop,
                codeWidth / 2f,
                labelTop + codeHeight,
            )
            // A fully rounded pill: the radius is half its height.
            val radius = codeHeight / 2f
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = -519
                setShadowLayer(4f, 0f, 2f, SharePalette.withAlpha(-16777216, 0.18f))
                canvas.drawRoundRect(labelRect, radius, radius, this)
            }
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.6f
                color = SharePalette.withAlpha(-13095904, 0.12f)
                canvas.drawRoundRect(labelRect, radius, radius, this)
            }
            drawCenteredText(
                canvas = canvas,
                text = it,
                centerX = labelRect.centerX(),
                centerY = labelRect.centerY(),
                paint = codePaint,
            )
        }
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Draws a mini QR tile with its caption so that the badge's bottom-right corner lands at
     * (rightX, bottomY), shrunk by scale. An empty caption draws nothing.
     */
    internal fun drawMiniQrBadgeBottomRight(
        canvas: Canvas,
        qrBitmap: Bitmap,
        qrCaption: String,
        fonts: FontBundle,
        isNight: Boolean,
        captionColor: Int,
        rightX: Float,
        bottomY: Float,
        scale: Float = 0.86f,
    ) {
        // Returns early with nothing drawn, the same rule measureMiniQr applies.
        if (qrCaption.isEmpty()) return

        val captionPaint = makeTextPaint(
            sizePt = 9.5f,
            typeface = fonts.sansMedium,
            color = SharePalette.withAlpha(captionColor, 0.84f),
        )
        // Shrinks the 9.5pt caption to fit 74pt, down to at least 6.65pt.
        captionPaint.textSize = fitSingleLineTextSize(
            text = qrCaption,
            paint = captionPaint,
            maxWidth = 74f,
            minScale = 0.7f,
        )
        val captionWidth = captionPaint.measureText(qrCaption)
        val captionHeight = textLineHeight(captionPaint)
        // The badge is at least 52pt wide, the QR box width.
        val badgeTotalWidth = captionWidth.coerceAtLeast(52f)
        // A 52pt box, a 3pt gap and the caption.
        val badgeTotalHeight = 55f + captionHeight

        // The save/restore pair undoes all three transforms below.
        canvas.save()
        // Scaling happens about the anchor point, so the badge shrinks toward its bottom-right
        // corner.
        canvas.translate(rightX, bottomY)
        canvas.scale(scale, scale)
        // Shifts back by the full badge size, so local (0, 0) is the badge's top-left.
        canvas.translate(-badgeTotalWidth, -badgeTotalHeight)

        // The 52pt box is centred horizontally in the badge.
        val qrRect = RectF(
            badgeTotalWidth / 2f - 26f,
            0f,
            badgeTotalWidth / 2f + 26f,
            52f,
        )
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNight) -659484 else -519
            canvas.drawRoundRect(qrRect, 6f, 6f, this)
        }

        // A 4pt inset leaves a 44pt code area.
        val qrInnerRect = RectF(
            qrRect.left + 4f,
            qrRect.top + 4f,
            qrRect.right - 4f,
            qrRect.bottom - 4f,
        )
        // The QR code is drawn unfiltered at one third canvas scale to keep module edges crisp.
        canvas.save()
        // Divides the current scale by 3, so coordinates below are multiplied by 3 to stay in
        // place.
        canvas.scale(0.33333334f, 0.33333334f)
        // The inner rectangle is multiplied by 3 to compensate for the reduced scale.
        val scaledRect = RectF(
            qrInnerRect.left * 3f,
            qrInnerRect.top * 3f,
            qrInnerRect.right * 3f,
            qrInnerRect.bottom * 3f,
        )
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        }
        // Drawn without filtering, so modules are copied without blending.
        canvas.drawBitmap(qrBitmap, null, scaledRect, qrPaint)
        canvas.restore()

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = if (isNight) {
                SharePalette.withAlpha(-989482, 0.18f)
            } else {
                SharePalette.withAlpha(-13095904, 0.16f)
            }
            canvas.drawRoundRect(qrRect, 6f, 6f, this)
        }

        // The caption is centred 3pt below the box.
        drawCenteredText(
            canvas = canvas,
            text = qrCaption,
            centerX = badgeTotalWidth / 2f,
            centerY = qrRect.bottom + 3f + captionHeight / 2f,
            paint = captionPaint,
        )
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Computes the footprint of the mini QR badge used by the ticket, polaroid, receipt, darkroom
     * and poster templates, or null when there is no QR bitmap or no caption. The width and height
     * are what the footers reserve, and drawMiniQr uses the same numbers to position the tile.
     */
    private fun measureMiniQr(
        rc: RenderContext,
        captionColor: Int,
    ): MiniQrMetrics? {
        // No QR bitmap, no badge.
        if (rc.qrBitmap == null) return null
        // An empty caption also suppresses the badge, even with a bitmap.
        if (rc.qrCaption.isEmpty()) return null
        val captionPaint = makeTextPaint(
            sizePt = 9.5f,
            typeface = rc.fonts.sansMedium,
            color = SharePalette.withAlpha(captionColor, 0.84f),
        )
        // Fits the 9.5pt caption into 74pt, shrinking to at least 0.7 ×, so long captions may
        // still exceed 74pt.
        val textSize = fitSingleLineTextSize(
            text = rc.qrCaption,
            paint = captionPaint,
            maxWidth = 74f,
            minScale = 0.7f,
        )
        captionPaint.textSize = textSize
        val captionWidth = captionPaint.measureText(rc.qrCaption)
        val captionHeight = textLineHeight(captionPaint)
        // The width is at least the 52pt box; the height is the box, a 3pt gap and the caption
        // line. The fitted font size and colour are kept so drawMiniQr draws the caption the same
        // way.
        return MiniQrMetrics(
            width = maxOf(52f, captionWidth),
            height = 55f + captionHeight,
            boxSize = 52f,
            captionFontSize = textSize,
            captionColor = SharePalette.withAlpha(captionColor, 0.84f),
        )
    }

    /*
     * Stateless helpers that paint share-card pieces onto a caller's Canvas. Every helper that changes
     * the canvas matrix or clip pairs save with restore, so the caller gets its canvas state back
     * unchanged.
     */
    // ───── 共享绘制部件 ────────────────────────────────────────────────

    /**
     * 像素锐化像素风小二维码：scale < 1 再放大，关 AA + 高密度缩放。
     */
    private fun drawMiniQr(
        canvas: Canvas,
        rc: RenderContext,
        qrBitmap: Bitmap,
        metrics: MiniQrMetrics,
        rightX: Float,
        centerY: Float,
    ) {
        // The badge is right-aligned at rightX and centred on centerY.
        val qrCenterX = rightX - metrics.width / 2f
        // The badge's top edge is half its height above centerY.
        val qrTop = centerY - metrics.height / 2f
        // The 52pt box is centred horizontally within the badge width.
        val frame = RectF(
            qrCenterX - metrics.boxSize / 2f,
            qrTop,
            qrCenterX + metrics.boxSize / 2f,
            qrTop + metrics.boxSize,
        )
        val cornerR = 6f
        // 二维码底：浅色（即使夜间深色卡上也保留一块浅底方便扫码）
        val qrBg = if (rc.isNight) 0xFFF5EFE4.toInt() else 0xFFFFFDF9.toInt()
        // The light tile fill uses the qrBg colour.
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = qrBg
        }
        canvas.drawRoundRect(frame, cornerR, cornerR, framePaint)

        // A 4pt inset leaves 44pt, which at 3 px per point is the 132 px size render generated.
        val inner = RectF(
            frame.left + 4f,
            frame.top + 4f,
            frame.right - 4f,
            frame.bottom - 4f,
        )
        // The save/restore pair undoes the temporary scale.
        canvas.save()
        // Cancels the 3× canvas scale, so the 132 px code is drawn pixel for pixel.
        canvas.scale(1f / 3f, 1f / 3f)
        // The inner rectangle is converted to output pixels.
        val innerScaled = RectF(
            inner.left * 3f,
            inner.top * 3f,
            inner.right * 3f,
            inner.bottom * 3f,
        )
        // Antialiasing, filtering and dithering are off so QR modules are copied without blending.
        val qrPaint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        }
        // The bitmap is stretched to the rectangle; at the intended sizes this is 1:1.
        canvas.drawBitmap(qrBitmap, null, innerScaled, qrPaint)
        canvas.restore()

        // 极浅的细边，把它从背景里"落"出来
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = if (rc.isNight) {
                SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.18f)
            } else {
                SharePalette.withAlpha(0xFF382C20.toInt(), 0.16f)
            }
        }
        canvas.drawRoundRect(frame, cornerR, cornerR, borderPaint)

        // The caption uses the size and colour fitted in measureMiniQr.
        val captionPaint = makeTextPaint(
            metrics.captionFontSize,
            rc.fonts.sansMedium,
            metrics.captionColor,
        )
        // The caption is centred 3pt below the tile.
        drawCenteredText(
            canvas,
            rc.qrCaption,
            qrCenterX,
            frame.bottom + 3f + textLineHeight(captionPaint) / 2f,
            captionPaint,
        )
    }

    /**
     * 通用嵌入式宝丽来卡：把 [drawContent] 内嵌到照片洞里。
     */
    private fun drawEmbeddedPolaroidCard(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        sidePad: Float,
        topPad: Float,
        bottomPad: Float,
        outerCorner: Float,
        innerCorner: Float,
        angleDeg: Float,
        isNight: Boolean,
        showTape: Boolean,
        tapeWidth: Float,
        tapeAngle: Float,
        drawContent: (photoRect: RectF) -> Unit,
    ) {
        // The card is the photo plus side padding twice and top and bottom padding.
        val cardW = photoW + sidePad * 2f
        val cardH = photoH + topPad + bottomPad
        // Centred on the origin so the rotation turns it about its centre.
        val outer = RectF(-cardW / 2f, -cardH / 2f, cardW / 2f, cardH / 2f)
        // The photo window is inset by sidePad and topPad.
        val photoRect = RectF(
            outer.left + sidePad,
            outer.top + topPad,
            outer.left + sidePad + photoW,
            outer.top + topPad + photoH,
        )

        // The card and shadow colours depend on the theme.
        val cardColor = if (isNight) 0xFF2E241C.toInt() else 0xFFFFFDF9.toInt()
        val shadowColor = if (isNight) {
            SharePalette.withAlpha(0xFF000000.toInt(), 0.36f)
        } else {
            SharePalette.withAlpha(0xFF382C20.toInt(), 0.14f)
        }

        // The outer save/restore undoes the translate and rotate.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)

        // The card fill carries an 8pt shadow offset 4pt downward.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardColor
            setShadowLayer(8f, 0f, 4f, shadowColor)
        }
        canvas.drawRoundRect(outer, outerCorner, outerCorner, paint)

        // The content is clipped to the rounded photo window.
        val clip = Path().apply {
            addRoundRect(photoRect, innerCorner, innerCorner, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clip)
        // drawContent draws relative to the rotated, centred window.
        drawContent(photoRect)
        canvas.restore()

        // 暗色模式给宝丽来描一圈浅浅的边
        if (isNight) {
            val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.8f
                color = SharePalette.withAlpha(0xFFF0E6D6.toInt(), 0.12f)
            }
            canvas.drawRoundRect(outer, outerCorner, outerCorner, edgePaint)
        }

        // The tape is drawn only when requested.
        if (showTape) {
            // 卡片顶边中间贴一段和纸胶带
            drawTapeStrip(
                canvas,
                centerX = 0f,
                centerY = outer.top,
                width = tapeWidth,
                color = 0xFFE0B25A.toInt(),
                angle = tapeAngle,
            )
        }
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Paints a multi-photo grid into the given rectangle: a background, then one cell per spec
     * from the layout math. Opaque photos are center-cropped to their cell and cutouts are drawn
     * as outlined stickers on a tinted cell. A cell with trailingExtra gets a dark overlay and a
     * "+N" label.
     */
    private fun drawGridCollage(
        canvas: Canvas,
        photos: List<ShareCardPhotoItem>,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        gap: Float,
        cutoutBgColor: Int,
        cutoutOutlineColor: Int,
        gridBgColor: Int,
        extraFont: Typeface,
    ) {
        // 整块背景先铺一层底色
        val bgPaint = Paint().apply { color = gridBgColor }
        // The background colour shows through the gaps between cells.
        canvas.drawRect(left, top, left + width, top + height, bgPaint)

        // Cell positions are relative to the rectangle's top-left.
        val cells = ShareCardLayoutMath.computeGridCells(photos.size, width, height, gap)
        // Cells are drawn in list order.
        for (cellSpec in cells) {
            // A cell whose index has no photo is skipped.
            val photo = photos.getOrNull(cellSpec.photoIndex) ?: continue
            // Converts the cell into canvas coordinates.
            val cellRect = RectF(
                left + cellSpec.left,
                top + cellSpec.top,
                left + cellSpec.right,
                top + cellSpec.bottom,
            )
            // A cutout cell is tinted first, then the sticker is drawn over it.
            if (photo.isCutout) {
                val cutoutBgPaint = Paint().apply { color = cutoutBgColor }
                canvas.drawRect(cellRect, cutoutBgPaint)
                // 在格子里给贴纸留一点内边距
                val insetX = (cellRect.width() - 12f).coerceAtLeast(4f)
                // Leaves 6pt on each side, but at least 4pt of box; a 100 × 80 cell gives 88 × 68.
                val insetY = (cellRect.height() - 12f).coerceAtLeast(4f)
                // The sticker fits inside the inset box.
                val (sw, sh) = fitSize(
                    photo.bitmap.width,
                    photo.bitmap.height,
                    insetX,
                    insetY,
                )
                drawStickerBitmap(
                    canvas = canvas,
                    bitmap = photo.bitmap,
                    centerX = cellRect.centerX(),
                    centerY = cellRect.centerY(),
                    boxW = sw,
                    boxH = sh,
                    outlinePt = 2f,
                    outlineColor = cutoutOutlineColor,
                    shadowColor = lightZhengdianColors.softShadow.toArgb(),
                    angleDeg = 0f,
                )
            } else {
                // An opaque photo fills its cell, cropped from the centre.
                drawCenterCropBitmap(canvas, photo.bitmap, cellRect)
            }
            // 有剩余张数：整格盖一层深色蒙版 + 数字
            if (cellSpec.trailingExtra > 0) {
                // The overlay and the "+N" label sit over the photo to show how many photos are
                // not shown.
                val overlayPaint = Paint().apply {
                    color = SharePalette.withAlpha(0xFF000000.toInt(), 0.38f)
                }
                canvas.drawRect(cellRect, overlayPaint)
                val overlayPlus = makeTextPaint(16f, extraFont, 0xFFFFFFFF.toInt())
                drawCenteredText(
                    canvas,
                    "+${cellSpec.trailingExtra}",
                    cellRect.centerX(),
                    cellRect.centerY(),
                    overlayPlus,
                )
            }
        }
    }

    /**
     * 一组可见照片对应的"叠叠乐"堆叠区高度。
     */
    private fun measureStackHeight(photos: List<ShareCardPhotoItem>): Float {
        // 拆贴纸 / 宝丽来
        val (cutouts, others) = photos.partition { it.isCutout }
        // Returns the stack height for the arrangement drawStackCollage will pick; the branches
        // mirror it. Callers use it only for multi-photo layouts, so the list holds at least two
        // photos.
        return when {
            // Single-type stacks: only cutouts or only opaque photos.
            others.isEmpty() || cutouts.isEmpty() -> {
                when {
                    // Only cutouts: two use 248pt, three 258pt and four or more 266pt.
                    others.isEmpty() -> when (cutouts.size) {
                        2 -> 248f
                        3 -> 258f
                        else -> 266f
                    }

                    else -> when (others.size) {
                        // Only opaque photos: two use 252pt, three 266pt and four or more 278pt.
                        2 -> 252f
                        3 -> 266f
                        else -> 278f
                    }
                }
            }

            else -> 266f
        }
    }

    /**
     * 在 stage 中央画一团"叠叠乐"，按贴纸数与宝丽来数分档排布，倾斜角固定写死。
     */
    private fun drawStackCollage(
        canvas: Canvas,
        photos: List<ShareCardPhotoItem>,
        centerX: Float,
        top: Float,
        width: Float,
        height: Float,
        angleSeed: Int,
        cutoutOutlineColor: Int,
        extraFont: Typeface,
    ) {
        // 拆贴纸 / 宝丽来
        val (cutouts, others) = photos.partition { it.isCutout }
        // The vertical centre of the stack area.
        val cy = top + height / 2f
        // Left and right edges of the area, used to anchor the mixed layout's corner stickers and
        // the "+N" badge.
        val leftEdge = centerX - width / 2f
        val rightEdge = centerX + width / 2f
        // The bottom edge anchors the lower stickers and the badge.
        val bottomEdge = top + height
        // One shadow colour shared by all stickers.
        val primaryShadow = lightZhengdianColors.softShadow.toArgb()

        // The branches match measureStackHeight. Items are drawn back to front, so index 0 is
        // drawn last and ends up on top.
        when {
            // Single-type stacks.
            others.isEmpty() || cutouts.isEmpty() -> {
                // 单类型堆叠：只有贴纸或只有宝丽来
                when {
                    // Only cutouts.
                    others.isEmpty() -> when (cutouts.size) {
                        // Two cutouts: the second sits up-left, drawn first, and the first sits
                        // down-right on top.
                        2 -> {
                            // 左贴纸微左压 + 右贴纸微右压，角度反向，"两两碰撞"感
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX - 42f, cy - 22f,
                                156f, 156f,
                                3f, cutoutOutlineColor, primaryShadow, -7f,
                            )
                            // The top sticker is the first cutout, slightly larger at 170pt.
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX + 38f, cy + 22f,
                                170f, 170f,
                                3f, cutoutOutlineColor, primaryShadow, 4.5f,
                            )
                        }

                        // Three cutouts: two upper, one lower, with the first photo on top.
                        3 -> {
                            // 三张：两张在上，一张在下
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX - 54f, cy - 44f,
                                132f, 132f,
                                3f, cutoutOutlineColor, primaryShadow, -8f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[2].bitmap,
                                centerX + 54f, cy - 34f,
                                132f, 132f,
                                3f, cutoutOutlineColor, primaryShadow, 7f,
                            )
                            // The first cutout sits in front, lower centre.
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX, cy + 46f,
                                150f, 150f,
                                3f, cutoutOutlineColor, primaryShadow, -2f,
                            )
                        }

                        else -> {
                            // 其余：四张田字排布，多出的张数在右下角用 +N 徽章提示
                            val extra = ShareCardLayoutMath.computeStackExtraCount(0, cutouts.size)
                            // Four cutouts fill the quadrants; the first is drawn last at
                            // top-left. This branch reads index 3, so it relies on having four or
                            // more cutouts, which holds because two and three are handled above.
                            drawStickerBitmap(
                                canvas,
                                cutouts[3].bitmap,
                                centerX + 50f, cy + 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, -4f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[1].bitmap,
                                centerX + 52f, cy - 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, 7f,
                            )
                            drawStickerBitmap(
                                canvas,
                                cutouts[2].bitmap,
                                centerX - 50f, cy + 48f,
                                124f, 124f,
                                3f, cutoutOutlineColor, primaryShadow, 5f,
                            )
                            // The first cutout is drawn last and slightly larger, at 134pt.
                            drawStickerBitmap(
                                canvas,
                                cutouts[0].bitmap,
                                centerX - 48f, cy - 48f,
                                134f, 134f,
                                3f, cutoutOutlineColor, primaryShadow, -5f,
                            )
                            // The "+N" badge appears only when the layout math reports unseen
                            // photos.
                            if (extra > 0) {
                                drawExtraCapsuleBadge(
                                    canvas,
                                    rightX = rightEdge - 4f,
                                    bottomY = bottomEdge - 4f,
                                    count = extra,
                                    extraFont = extraFont,
                                )
                            }
                        }
                    }

                    else -> when (others.size) {
                        // Two opaque photos: the second sits back-left without tape, the first
                        // sits front-right with tape.
                        2 -> {
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX - 42f, cy - 24f,
                                photoW = 148f,
                                photoH = 142f,
                                angleDeg = -6.5f,
                                withTape = false,
                                tapeSeed = angleSeed + 1, extraCount = 0,
                                extraFont = extraFont,
                            )
                            // The first photo is larger and taped.
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX + 38f, cy + 24f,
                                photoW = 158f,
                                photoH = 152f,
                                angleDeg = 4f,
                                withTape = true,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                        }

                        // Three opaque photos: two upper, first photo lower and taped on top.
                        3 -> {
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX - 54f, cy - 42f,
                                photoW = 128f,
                                photoH = 120f,
                                angleDeg = -7.5f,
                                withTape = false,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[2].bitmap,
                                centerX + 54f, cy - 28f,
                                photoW = 128f,
                                photoH = 120f,
                                angleDeg = 7f,
                                withTape = false,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                            // The first photo is on top, taped.
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX, cy + 46f,
                                photoW = 144f,
                                photoH = 134f,
                                angleDeg = -2f,
                                withTape = true,
                                tapeSeed = angleSeed, extraCount = 0,
                                extraFont = extraFont,
                            )
                        }

                        else -> {
                            // 其余：四张田字排布，多出的张数用 +N 徽章贴在第四张上
                            val extra = ShareCardLayoutMath.computeStackExtraCount(others.size, 0)
                            // Four or more opaque photos: four quadrants; the fourth carries the
                            // "+N" badge, drawn inside its photo.
                            drawMiniStackPolaroid(
                                canvas,
                                others[3].bitmap,
                                centerX + 50f, cy + 52f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = -3.5f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = extra,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[1].bitmap,
                                centerX + 52f, cy - 48f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = 6f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                            drawMiniStackPolaroid(
                                canvas,
                                others[2].bitmap,
                                centerX - 50f, cy + 54f,
                                photoW = 120f,
                                photoH = 112f,
                                angleDeg = 4.5f,
                                withTape = false, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                            // The first photo is drawn last at top-left with tape.
                            drawMiniStackPolaroid(
                                canvas,
                                others[0].bitmap,
                                centerX - 48f, cy - 52f,
                                photoW = 126f,
                                photoH = 118f,
                                angleDeg = -5f,
                                withTape = true, tapeSeed = angleSeed,
                                extraCount = 0,
                                extraFont = extraFont,
                            )
                        }
                    }
                }
            }

            else -> {
                // 混合（贴纸 + 宝丽来）：宝丽来居中叠放，贴纸散在左上、左下、右下
                val extra = ShareCardLayoutMath.computeStackExtraCount(
                    others.size,
                    cutouts.size,
                )
                // Mixed: two opaque photos form an offset pair, otherwise one larger photo is
                // centred.
                if (others.size >= 2) {
                    drawMiniStackPolaroid(
                        canvas,
                        others[1].bitmap,
                        centerX - 28f, cy - 14f,
                        photoW = 158f,
                        photoH = 156f,
                        angleDeg = -6.5f,
                        withTape = false,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                    // The first opaque photo sits in front of the second.
                    drawMiniStackPolaroid(
                        canvas,
                        others[0].bitmap,
                        centerX - 4f, cy + 6f,
                        photoW = 168f,
                        photoH = 164f,
                        angleDeg = -1.5f,
                        withTape = true,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                } else {
                    // A lone opaque photo is centred at 186 × 184.
                    drawMiniStackPolaroid(
                        canvas,
                        others[0].bitmap,
                        centerX, cy,
                        photoW = 186f,
                        photoH = 184f,
                        angleDeg = -2f,
                        withTape = true,
                        tapeSeed = angleSeed, extraCount = 0,
                        extraFont = extraFont,
                    )
                }
                // The second cutout sits near the top-left corner.
                if (cutouts.size >= 2) {
                    drawStickerBitmap(
                        canvas,
                        cutouts[1].bitmap,
                        leftEdge + 44f, top + 44f,
                        96f, 96f,
                        3f, cutoutOutlineColor, primaryShadow, -8f,
                    )
                }
                // The third cutout sits near the bottom-left.
                if (cutouts.size >= 3) {
                    drawStickerBitmap(
                        canvas,
                        cutouts[2].bitmap,
                        leftEdge + 38f, bottomEdge - 34f,
                        84f, 84f,
                        3f, cutoutOutlineColor, primaryShadow, -5f,
                    )
                }
                // The first cutout is always drawn last near the bottom-right, so it sits on top;
                // mixed stacks always have at least one cutout.
                drawStickerBitmap(
                    canvas,
                    cutouts[0].bitmap,
                    rightEdge - 55f, bottomEdge - 53f,
                    122f, 122f,
                    3f, cutoutOutlineColor, primaryShadow, 6f,
                )
                // The badge for unseen photos in the bottom-right corner.
                if (extra > 0) {
                    // 右下角 +N 提示还有未排出的照片
                    drawExtraCapsuleBadge(
                        canvas,
                        rightX = rightEdge - 4f,
                        bottomY = bottomEdge - 4f,
                        count = extra,
                        extraFont = extraFont,
                    )
                }
            }
        }
    }

    /**
     * Draws a small tilted polaroid with a center-cropped photo, an optional "+N" badge inside the
     * photo and optional tape along the top edge.
     */
    private fun drawMiniStackPolaroid(
        canvas: Canvas,
        photo: Bitmap,
        centerX: Float,
        centerY: Float,
        photoW: Float,
        photoH: Float,
        angleDeg: Float,
        withTape: Boolean,
        tapeSeed: Int,
        extraCount: Int,
        extraFont: Typeface,
    ) {
        // 宝丽来：白边窄 + 照片
        val sidePad = 7f
        // 7pt sides and top, 20pt bottom.
        val topPad = 7f
        val bottomPad = 20f // 底部稍留 caption 感
        // The card is the photo size plus padding.
        val cardW = photoW + sidePad * 2f
        val cardH = photoH + topPad + bottomPad
        // Centred on the origin for rotation.
        val outer = RectF(-cardW / 2f, -cardH / 2f, cardW / 2f, cardH / 2f)
        val photoRect = RectF(
            outer.left + sidePad, outer.top + topPad,
            outer.left + sidePad + photoW, outer.top + topPad + photoH,
        )
        // The outer save/restore undoes the translate and rotate.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)
        // The card colour and shadow come from the light theme palette in both themes.
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightZhengdianColors.polaroid.toArgb()
            setShadowLayer(5f, 0f, 2.5f, lightZhengdianColors.softShadow.toArgb())
        }
        // 4.5pt outer corners.
        canvas.drawRoundRect(outer, 4.5f, 4.5f, cardPaint)
        val path = Path().apply {
            addRoundRect(photoRect, 2.5f, 2.5f, Path.Direction.CW)
        }
        // The photo is clipped to 2.5pt corners.
        canvas.save()
        canvas.clipPath(path)
        drawCenterCropBitmap(canvas, photo, photoRect)
        // The badge is drawn inside the clip, so it is cut at the photo's rounded edges.
        if (extraCount > 0) {
            // The badge sits 5pt inside the photo's bottom-right corner.
            drawExtraCapsuleBadge(
                canvas,
                rightX = photoRect.right - 5f,
                bottomY = photoRect.bottom - 5f,
                count = extraCount,
                extraFont = extraFont,
            )
        }
        // Ends the clip before the tape, so the tape can overhang the card.
        canvas.restore()
        // The tape's colour and tilt come from tapeSeed.
        if (withTape) {
            drawTapeStrip(
                canvas,
                centerX = 0f,
                centerY = outer.top + 1f,
                width = 48f,
                color = Tapes.at(tapeSeed).toArgb(),
                angle = shikeTapeAngle(tapeSeed) * 0.4f,
            )
        }
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Draws a dark "+N" pill whose bottom-right corner is at (rightX, bottomY).
     */
    private fun drawExtraCapsuleBadge(
        canvas: Canvas,
        rightX: Float,
        bottomY: Float,
        count: Int,
        extraFont: Typeface,
    ) {
        // The count is shown with a leading plus sign.
        val text = "+$count"
        val extraPaint = makeTextPaint(11f, extraFont, 0xFFFFFFFF.toInt())
        val padX = 6f
        val padY = 3.5f
        val textW = extraPaint.measureText(text)
        // The pill height is fixed at 11 + 2 × 3.5 = 18pt from the font size rather than the font
        // metrics, and its width is the text plus 12pt.
        val badge = RectF(
            rightX - textW - padX * 2f, bottomY - (11f + padY * 2f),
            rightX, bottomY,
        )
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SharePalette.withAlpha(0xFF000000.toInt(), 0.55f)
        }
        // The radius is half the height, so the ends are fully round.
        canvas.drawRoundRect(badge, badge.height() / 2f, badge.height() / 2f, bgPaint)
        drawCenteredText(canvas, text, badge.centerX(), badge.centerY(), extraPaint)
    }

    /**
     * Draws a bitmap as a die-cut sticker: fitted into boxW × boxH, rotated about its centre, with
     * a soft drop silhouette 3pt below and a solid outline ring, and the original bitmap on top.
     */
    internal fun drawStickerBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        boxW: Float,
        boxH: Float,
        outlinePt: Float,
        outlineColor: Int,
        shadowColor: Int,
        angleDeg: Float,
    ) {
        // Fits the bitmap into the box, keeping its aspect ratio.
        val (w, h) = fitSize(bitmap.width, bitmap.height, boxW, boxH)
        val rect = RectF(-w / 2f, -h / 2f, w / 2f, h / 2f)
        // The outer save/restore undoes the translate and rotate.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angleDeg)
        // 先把透明通道变硬，再画成剪影：
        //   1) 下方偏移的阴影色剪影，提供贴纸厚度阴影。
        //   2) 一圈外轮廓剪影，形成描边。
        //   3) 最上面画原图，避免贴纸本体被剪影盖住。
        val mask = runCatching { buildCrispOutlineMask(bitmap) }.getOrNull()
            ?: runCatching { bitmap.extractAlpha() }.getOrNull()
        // Without any mask the sticker is drawn plain, without shadow or outline.
        if (mask != null) {
            // The finally block recycles the mask after both silhouette passes, even if drawing
            // throws.
            try {
                // SRC_IN replaces the mask's colour with the shadow colour while keeping its
                // alpha.
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN)
                }
                canvas.save()
                // Offsets the shadow 3pt downward.
                canvas.translate(0f, 3f)
                canvas.drawBitmap(mask, null, rect, shadowPaint)
                canvas.restore()

                // The same SRC_IN recolouring is used with the outline colour.
                val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(outlineColor, PorterDuff.Mode.SRC_IN)
                }
                // Twelve copies of the mask are offset around a circle of radius outlinePt, 30°
                // apart, and together they form a solid ring. With outlinePt 3, the second copy is
                // offset by (2.60, 1.50).
                repeat(12) { index ->
                    val angle = index * (PI * 2.0) / 12.0
                    // The offsets are converted to float for translate.
                    val dx = (cos(angle) * outlinePt).toFloat()
                    val dy = (sin(angle) * outlinePt).toFloat()
                    canvas.save()
                    canvas.translate(dx, dy)
                    canvas.drawBitmap(mask, null, rect, outlinePaint)
                    canvas.restore()
                }
            } finally {
                // The mask is recycled only once.
                if (!mask.isRecycled) {
                    mask.recycle()
                }
            }
        }
        // 贴纸本体保留原图色彩，不重新上色。
        canvas.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // Returns the canvas to its state before the call.
        canvas.restore()
    }

    /**
     * Builds an alpha-only mask from a bitmap with hardened edges: alpha below 72 becomes 0,
     * 72–139 ramps steeply, and 140 and above becomes fully opaque. This keeps faint halos out of
     * the outline.
     */
    private fun buildCrispOutlineMask(subject: Bitmap): Bitmap {
        val width = subject.width
        val height = subject.height
        // Needs width × height ints of memory for the pixel copy.
        val pixels = IntArray(width * height)
        // Copies the bitmap's pixels into the array.
        subject.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            // The top 8 bits of each ARGB pixel hold the alpha.
            val alpha = pixels[i] ushr 24 and 0xff
            // Maps each alpha through the threshold curve.
            val hardAlpha = when {
                alpha < 72 -> 0
                // The ramp multiplies by 3.75, so alpha 100 gives 28 × 3.75 = 105 and alpha 139
                // gives about 251.
                alpha < 140 -> (((alpha - 72) * 3.75f).roundToInt().coerceIn(0, 255))
                else -> 255
            }
            // Keeps the new alpha and sets the colour to white, since only alpha survives
            // extractAlpha.
            pixels[i] = hardAlpha shl 24 or 0x00ffffff
        }
        // The temporary bitmap holds the hardened pixels.
        val hardened = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
        // extractAlpha returns a new alpha bitmap, so the hardened copy can be recycled in
        // finally.
        return try {
            hardened.extractAlpha()
        } finally {
            if (!hardened.isRecycled) {
                hardened.recycle()
            }
        }
    }

    /**
     * Draws a semi-transparent rounded tape strip centred at (centerX, centerY), rotated by angle.
     */
    internal fun drawTapeStrip(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        width: Float,
        color: Int,
        angle: Float,
    ) {
        // The height is 0.32 of the width; a 54pt strip is 17.28pt tall.
        val height = width * 0.32f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The tape is drawn at 62% of the colour's opacity.
            this.color = SharePalette.withAlpha(color, 0.62f)
        }
        canvas.save()
        canvas.translate(centerX, centerY)
        // The rotation is about the strip's centre, and the restore undoes it.
        canvas.rotate(angle)
        canvas.drawRoundRect(
            RectF(-width / 2f, -height / 2f, width / 2f, height / 2f),
            1.5f,
            1.5f,
            paint,
        )
        canvas.restore()
    }

    /**
     * Draws three sprocket holes, each 11 × 7pt with 2pt corners and 8pt gaps, starting at startX
     * and centred on centerY.
     */
    private fun drawSprocketGroup(canvas: Canvas, startX: Float, centerY: Float, isNight: Boolean) {
        val holeColor = if (isNight) 0xFF130E0A.toInt() else SharePalette.withAlpha(0xFF4A3828.toInt(), 0.68f)
        val borderColor = if (isNight) SharePalette.withAlpha(0xFFA8967D.toInt(), 0.38f) else SharePalette.withAlpha(0xFF382C20.toInt(), 0.22f)
        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = holeColor }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
            color = borderColor
        }
        // Hole i starts 19i points from startX, so the group spans 49pt.
        repeat(3) { index ->
            val left = startX + (19f * index)
            // Each hole is 7pt tall, centred on centerY.
            val rect = RectF(left, centerY - 3.5f, left + 11f, centerY + 3.5f)
            canvas.drawRoundRect(rect, 2f, 2f, holePaint)
            canvas.drawRoundRect(rect, 2f, 2f, strokePaint)
        }
    }

    /**
     * Dots the whole card with 0.6pt-radius grain on a 13pt grid starting at (1, 1), at 5%
     * opacity.
     */
    internal fun drawPaperGrainDots(
        canvas: Canvas,
        width: Float,
        height: Float,
        grainColor: Int,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The dots use 5% of the grain colour's opacity.
            color = SharePalette.withAlpha(grainColor, 0.05f)
        }
        // Rows run every 13pt until y reaches the height.
        var y = 1f
        while (y < height) {
            var x = 1f
            while (x < width) {
                canvas.drawCircle(x, y, 0.6f, paint)
                // On a 332pt width each row has 26 dots, at x = 1, 14, …, 326.
                x += 13f
            }
            y += 13f
        }
    }

    /**
     * Strokes the outline of a path inside the path only. The stroke is doubled and clipped, so
     * only its inner half, borderWidth thick, remains visible, and no border spills outside the
     * card shape.
     */
    internal fun drawClippedInnerBorder(
        canvas: Canvas,
        shapePath: Path,
        color: Int,
        borderWidth: Float,
    ) {
        canvas.save()
        // The clip hides the outer half of the stroke.
        canvas.clipPath(shapePath)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Doubled width; clipping leaves exactly borderWidth inside.
            strokeWidth = borderWidth * 2f
            this.color = color
        }
        canvas.drawPath(shapePath, paint)
        canvas.restore()
    }

    /**
     * Draws a horizontal 1pt dashed line: 4pt dashes with 3pt gaps.
     */
    private fun drawReceiptDash(canvas: Canvas, startX: Float, endX: Float, y: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1f
            // Dash pattern 4 on, 3 off, starting at phase 0.
            pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
        }
        canvas.drawLine(startX, y, endX, y, paint)
    }

    /**
     * Draws the empty-stage placeholder: two concentric stroked circles.
     */
    private fun drawEmptyPlateIcon(canvas: Canvas, centerX: Float, centerY: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 2.2f
            strokeCap = Paint.Cap.ROUND
        }
        // The outer ring has a 24pt radius and the inner ring 14pt.
        canvas.drawCircle(centerX, centerY, 24f, paint)
        canvas.drawCircle(centerX, centerY, 14f, paint)
    }

    /**
     * Draws the largest centred part of a bitmap that matches the destination's aspect ratio,
     * scaled to fill the destination. For example, 4000 × 3000 into 300 × 150 uses scale 0.075 and
     * source rows 500–2500.
     */
    internal fun drawCenterCropBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        dst: RectF,
    ) {
        // Dimensions held at 1 or more so a zero-size bitmap cannot divide by zero.
        val srcWidth = bitmap.width.toFloat().coerceAtLeast(1f)
        val srcHeight = bitmap.height.toFloat().coerceAtLeast(1f)
        // Cover scaling: the larger ratio makes the image fill both axes.
        val scale = maxOf(dst.width() / srcWidth, dst.height() / srcHeight)
        // The source region that fits the destination at that scale.
        val visibleWidth = dst.width() / scale
        val visibleHeight = dst.height() / scale
        // The centred source origin, clamped into the bitmap.
        val left = ((srcWidth - visibleWidth) / 2f).roundToInt().coerceIn(0, bitmap.width - 1)
        val top = ((srcHeight - visibleHeight) / 2f).roundToInt().coerceIn(0, bitmap.height - 1)
        // The right and bottom edges are clamped so the source rectangle is at least 1 px wide and
        // never passes the bitmap edge.
        val right = (visibleWidth.roundToInt() + left).coerceIn(left + 1, bitmap.width)
        val bottom = (visibleHeight.roundToInt() + top).coerceIn(top + 1, bitmap.height)
        val srcRect = Rect(left, top, right, bottom)
        // Filtering smooths the scaling.
        canvas.drawBitmap(bitmap, srcRect, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * Builds a soft poster backdrop: the source is center-cropped into a 96 px-wide thumbnail,
     * box-blurred, stretched back over the card with filtering, and covered with a theme wash.
     */
    private fun drawBlurredPosterBackdrop(
        canvas: Canvas,
        source: Bitmap,
        targetW: Float,
        targetH: Float,
        isNight: Boolean,
    ) {
        // The small thumbnail keeps the blur cheap; stretching it back up adds more softness.
        val thumbWidth = 96
        // The thumbnail height follows the card's aspect ratio with at least 32 px; a 332 × 446
        // card gives about 129 px.
        val thumbHeight = maxOf(32, ((targetH / targetW) * thumbWidth).roundToInt())
        val blurred = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888)
        try {
            val blurCanvas = Canvas(blurred)
            // Center-crops into the thumbnail.
            drawCenterCropBitmap(blurCanvas, source, RectF(0f, 0f, thumbWidth.toFloat(), thumbHeight.toFloat()))
            // Two passes at radius 6 blur each pixel over a 13 px window per pass.
            applyFastBoxBlur(blurred, radius = 6, passes = 2)
            // Stretches the thumbnail over the whole card.
            canvas.drawBitmap(
                blurred,
                null,
                RectF(0f, 0f, targetW, targetH),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            // The wash colour and strength depend on the theme.
            val wash = Paint().apply {
                color = if (isNight) SharePalette.withAlpha(0xFF1C140E.toInt(), 0.45f) else SharePalette.withAlpha(0xFFF5EDE0.toInt(), 0.28f)
            }
            canvas.drawRect(0f, 0f, targetW, targetH, wash)
        } finally {
            // The thumbnail is recycled in the finally block after it has been drawn.
            if (!blurred.isRecycled) {
                blurred.recycle()
            }
        }
    }

    /**
     * Separable box blur in place. Each pass averages a sliding window along rows into a buffer,
     * then along columns back into pixels, with edge pixels repeated beyond the borders. The
     * result is fully opaque.
     */
    private fun applyFastBoxBlur(bitmap: Bitmap, radius: Int, passes: Int) {
        val width = bitmap.width
        val height = bitmap.height
        // Bitmaps smaller than 2 × 2, or a radius of 0 or less, are left unchanged.
        if (width < 2 || height < 2 || radius <= 0) {
            return
        }

        // The two arrays hold the pixels and the row-pass output.
        val pixels = IntArray(width * height)
        // Buffer for the horizontal pass.
        val buffer = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Each pass blurs the previous pass's result.
        repeat(passes) {
            // The window width; radius 6 gives 13.
            val radiusSpan = radius * 2 + 1

            // Horizontal pass, one row at a time.
            for (y in 0 until height) {
                val rowOffset = y * width
                var red = 0
                var green = 0
                var blue = 0
                // Seeds the running sums for the first pixel, repeating the left edge pixel for
                // positions before column 0.
                for (x in -radius..radius) {
                    // Clamps the window position to the row.
                    val clampedX = x.coerceIn(0, width - 1)
                    val color = pixels[rowOffset + clampedX]
                    red += (color shr 16) and 0xFF
                    green += (color shr 8) and 0xFF
                    blue += color and 0xFF
                }
                // Writes the average, then slides the window one column right.
                for (x in 0 until width) {
                    // Integer division truncates; alpha is set to 255.
                    buffer[rowOffset + x] =
                        0xFF shl 24 or
                        ((red / radiusSpan) shl 16) or
                        ((green / radiusSpan) shl 8) or
                        (blue / radiusSpan)
                    // Removes the leftmost pixel and adds the next one to the right, both clamped.
                    val removeX = (x - radius).coerceIn(0, width - 1)
                    // The next pixel to enter the window.
                    val addX = (x + radius + 1).coerceIn(0, width - 1)
                    val removeColor = pixels[rowOffset + removeX]
                    val addColor = pixels[rowOffset + addX]
                    red += ((addColor shr 16) and 0xFF) - ((removeColor shr 16) and 0xFF)
                    green += ((addColor shr 8) and 0xFF) - ((removeColor shr 8) and 0xFF)
                    blue += (addColor and 0xFF) - (removeColor and 0xFF)
                }
            }

            // Vertical pass over the buffer, writing back into pixels.
            for (x in 0 until width) {
                var red = 0
                var green = 0
                var blue = 0
                // Seeds the sums, repeating the top edge.
                for (y in -radius..radius) {
                    val clampedY = y.coerceIn(0, height - 1)
                    val color = buffer[clampedY * width + x]
                    red += (color shr 16) and 0xFF
                    green += (color shr 8) and 0xFF
                    blue += color and 0xFF
                }
                // Writes and slides down one row at a time.
                for (y in 0 until height) {
                    pixels[y * width + x] =
                        0xFF shl 24 or
                        ((red / radiusSpan) shl 16) or
                        ((green / radiusSpan) shl 8) or
                        (blue / radiusSpan)
                    val removeY = (y - radius).coerceIn(0, height - 1)
                    val addY = (y + radius + 1).coerceIn(0, height - 1)
                    val removeColor = buffer[removeY * width + x]
                    val addColor = buffer[addY * width + x]
                    red += ((addColor shr 16) and 0xFF) - ((removeColor shr 16) and 0xFF)
                    green += ((addColor shr 8) and 0xFF) - ((removeColor shr 8) and 0xFF)
                    blue += (addColor and 0xFF) - (removeColor and 0xFF)
                }
            }
        }

        // Writes the blurred pixels back into the bitmap.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Allocates a transparent ARGB output bitmap at scale pixels per point. The width is rounded
     * and the height rounded up, so fractional heights never lose their last row: 401.3pt × 3 =
     * 1203.9 px becomes 1204.
     */
    internal fun allocateOutputBitmap(
        widthPt: Float,
        heightPt: Float,
        scale: Float = 3f,
    ): Bitmap {
        // Both dimensions are at least 1 px.
        return Bitmap.createBitmap(
            (widthPt * scale).roundToInt().coerceAtLeast(1),
            (ceil(heightPt * scale)).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        ).apply {
            // Marks the bitmap as having alpha so transparent corners are kept.
            setHasAlpha(true)
        }
    }

    /**
     * Creates an antialiased TextPaint sized in points. Tracking in points is converted to
     * letterSpacing, which Android measures in ems.
     */
    internal fun makeTextPaint(
        sizePt: Float,
        typeface: Typeface,
        color: Int,
        trackingPt: Float = 0f,
    ): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePt
            this.typeface = typeface
            this.color = color
            // Zero tracking, or a size of zero or less, leaves letterSpacing at its default.
            if (trackingPt != 0f && sizePt > 0f) {
                // 0.6pt tracking at 20pt gives 0.03 em.
                letterSpacing = trackingPt / sizePt
            }
        }
    }

    /**
     * Returns the line height from font metrics, the descent minus the negative ascent, with at
     * least 1pt.
     */
    internal fun textLineHeight(paint: Paint): Float {
        val metrics = paint.fontMetrics
        // At least 1, so centring math never divides or offsets by zero.
        return (metrics.descent - metrics.ascent).coerceAtLeast(1f)
    }

    /**
     * The distance from a line's top to its baseline, a positive number.
     */
    private fun textBaselineOffset(paint: Paint): Float {
        return -paint.fontMetrics.ascent
    }

    /**
     * Returns a text size, not a scale factor: the paint's current size, shrunk so the text fits
     * maxWidth but never below minScale of the original. With 13pt text measuring 250 in 200pt,
     * the size becomes 10.4pt; at 300 it is still clamped to 10.4pt and overflows. The paint
     * itself is not changed.
     */
    internal fun fitSingleLineTextSize(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        minScale: Float,
    ): Float {
        val originalTextSize = paint.textSize
        val measuredWidth = paint.measureText(text)
        // Text that fits or has no width keeps its size.
        if (measuredWidth <= maxWidth || measuredWidth <= 0f) {
            return originalTextSize
        }
        // The ratio is clamped between minScale and 1.
        val scale = (maxWidth / measuredWidth).coerceIn(minScale, 1f)
        return originalTextSize * scale
    }

    /**
     * Builds a left-aligned layout at maxWidth, rounded to whole points with at least 1, limited
     * to maxLines and ending in an ellipsis when longer. With include-pad off, its height is just
     * the line heights plus spacing.
     */
    internal fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        maxLines: Int,
        lineSpacingAdd: Float = 0f,
    ): StaticLayout {
        // lineSpacingAdd adds extra points between lines with a multiplier of 1.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.roundToInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingAdd, 1f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * Like buildStaticLayout but centres each line within maxWidth; the layout's width is still
     * maxWidth.
     */
    private fun buildCenteredStaticLayout(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        maxLines: Int,
        lineSpacingAdd: Float = 0f,
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth.roundToInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(lineSpacingAdd, 1f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * Draws a layout with its top-left at (x, y) and restores the translation afterwards.
     */
    internal fun drawStaticLayout(canvas: Canvas, layout: StaticLayout, x: Float, y: Float) {
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws one line left-aligned at x and vertically centred on centerY.
     */
    internal fun drawSingleLineText(canvas: Canvas, text: String, x: Float, centerY: Float, paint: Paint) {
        val metrics = paint.fontMetrics
        // Places the baseline so the ascent-to-descent box is centred on centerY.
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, x, baseline, paint)
    }

    /**
     * Draws one line centred both horizontally and vertically on the point.
     */
    internal fun drawCenteredText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        centerY: Float,
        paint: Paint,
    ) {
        val textWidth = paint.measureText(text)
        val metrics = paint.fontMetrics
        val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
        // Starts half the measured width left of centerX, using the same baseline rule as
        // drawSingleLineText.
        canvas.drawText(text, centerX - textWidth / 2f, baseline, paint)
    }

    /**
     * Returns the widest line's width, or 0 for an empty layout; used to place pickup codes right
     * after a title.
     */
    private fun maxLineWidth(layout: StaticLayout): Float {
        var widest = 0f
        repeat(layout.lineCount) { line ->
            widest = maxOf(widest, layout.getLineWidth(line))
        }
        return widest
    }

    /**
     * Returns the first line's baseline relative to the layout top, or 0 when the layout has no
     * lines.
     */
    private fun firstLineBaseline(layout: StaticLayout): Float {
        return if (layout.lineCount > 0) layout.getLineBaseline(0).toFloat() else 0f
    }

    /**
     * Contain-fit: scales the source to fit inside maxW × maxH while keeping its aspect ratio, and
     * may scale up. 1000 × 500 into 252 × 236 gives scale 0.252 and 252 × 126. Source sizes are
     * held at 1 or more.
     */
    internal fun fitSize(srcW: Int, srcH: Int, maxW: Float, maxH: Float): Pair<Float, Float> {
        val srcWidth = srcW.toFloat().coerceAtLeast(1f)
        val srcHeight = srcH.toFloat().coerceAtLeast(1f)
        // The smaller ratio keeps both sides inside the box.
        val scale = minOf(maxW / srcWidth, maxH / srcHeight)
        return (srcWidth * scale) to (srcHeight * scale)
    }

    /**
     * The typefaces a render uses; buildFontBundle fills them in this order.
     */
    data class FontBundle(
        val shike: Typeface,
        val sansRegular: Typeface,
        val sansMedium: Typeface,
        val sansSemibold: Typeface,
        val sansBold: Typeface,
        val monoMedium: Typeface,
        val monoSemibold: Typeface,
        val monoBold: Typeface,
        val monoHeavy: Typeface,
    )

    /**
     * A mini QR badge's footprint from measureMiniQr: width and height reserved in footers, the
     * 52pt box size and the caption's fitted size and colour.
     */
    private data class MiniQrMetrics(
        val width: Float,
        val height: Float,
        val boxSize: Float,
        val captionFontSize: Float,
        val captionColor: Int,
    )

    /**
     * Per-render state: the request, fonts, QR bitmap and caption, plus derived strings and flags.
     * Lazy date strings are formatted once on first use, while the flags are recomputed from the
     * request on every read.
     */
    private class RenderContext(
        val context: Context,
        val req: ShareCardRenderRequest,
        val fonts: FontBundle,
        val qrBitmap: Bitmap?,
        val qrCaption: String,
    ) {
        /**
         * The request's timestamp in its zone, shared by all numeric date strings.
         */
        private val zonedDateTime: ZonedDateTime by lazy {
            Instant.ofEpochMilli(req.epochMillis).atZone(req.zoneId)
        }

        /**
         * The user-facing date and time, formatted for the request's locale and zone.
         */
        val localizedDateTime: String by lazy {
            DetailPhotoLayoutMath.formatDetailDateTime(req.epochMillis, req.locale, req.zoneId)
        }

        /**
         * The numeric date strings use the Locale.US formatters.
         */
        val dateShortPosix: String by lazy {
            zonedDateTime.format(shortFormatter)
        }

        val dateOnlyPosix: String by lazy {
            zonedDateTime.format(dateOnlyFormatter)
        }

        val timeOnlyPosix: String by lazy {
            zonedDateTime.format(timeOnlyFormatter)
        }

        /**
         * Used for the darkroom stamp.
         */
        val filmStampPosix: String by lazy {
            zonedDateTime.format(filmStampFormatter)
        }

        /**
         * Only NIGHT counts as night; every other theme uses the day palette.
         */
        val isNight: Boolean
            get() = req.theme == ShareCardTheme.NIGHT

        /**
         * The sticker is shown only when it is enabled and a bitmap exists.
         */
        val shouldShowCupSticker: Boolean
            get() = req.showSticker && req.cupStickerBitmap != null

        /**
         * The code is trimmed; null or blank becomes null.
         */
        val normalizedPickupCode: String?
            get() = req.pickupCode?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Adds a leading "#" unless present: "12" becomes "#12", while "#12" stays as it is.
         */
        val pickupCodeBadgeText: String?
            get() = normalizedPickupCode?.let { code ->
                if (code.startsWith("#")) code else "#$code"
            }

        /**
         * Null when notes are turned off or the note is blank after trimming.
         */
        val noteText: String?
            get() = if (!req.showNote) null else req.note?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * The spec is trimmed; blank becomes null.
         */
        val pickupSpecText: String?
            get() = req.pickupSpec?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Multi-photo layouts need two or more photos and a layout other than SINGLE; otherwise
         * only the first photo is shown.
         */
        val isMultiCollageActive: Boolean
            get() = req.photos.size > 1 && req.layout != ShareCardLayout.SINGLE

        /**
         * The first photo, which also exists in multi-photo mode; callers check
         * isMultiCollageActive first.
         */
        val primarySinglePhoto: ShareCardPhotoItem?
            get() = req.photos.firstOrNull()
    }

    /**
     * Stage options shared by measureVisualStage and drawVisualStage. fillSinglePhoto crops one
     * photo to the full box, wrapSinglePhotoInPolaroid frames it instead and takes priority over
     * fill, stickerOutlineColor outlines cutouts, and polaroidStageBackground chooses the colour
     * behind grid cutout cells.
     */
    private data class StageConfig(
        val stageWidth: Float,
        val singlePhotoHeight: Float,
        val fillSinglePhoto: Boolean,
        val wrapSinglePhotoInPolaroid: Boolean,
        val stickerOutlineColor: Int,
        val polaroidStageBackground: Boolean,
    )

    // Measured sizes of a stage: total height, grid height and the optional size of a single photo.
    private data class StageMeasured(
        val height: Float,
        val gridHeight: Float = 0f,
        val soloPhotoSize: Pair<Float, Float>? = null,
    )
}
