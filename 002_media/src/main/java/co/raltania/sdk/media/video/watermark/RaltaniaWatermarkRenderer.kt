/*
 * Draws two kinds of full-frame ARGB bitmaps sized to the video: a transparent overlay holding one
 * rounded badge with an optional logo, title and subtitle, and an opaque end card with a centred
 * logo or initial tile, app name, tagline and call-to-action button. Both functions derive every
 * size from one factor, the shorter video side divided by 720, and then clamp each size to fixed
 * pixel bounds. Neither keeps state between calls. Each builds its own Canvas and Paints and
 * returns a new bitmap, or null when its config is disabled or, for the badge, when there is
 * nothing to show.
 */
package co.raltania.sdk.media.video.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

/**
 * Renders responsive watermark and end-card bitmaps on Android Canvas.
 */
object RaltaniaWatermarkRenderer {

    /**
     * Generates a transparent bitmap containing a cohesive watermark badge.
     * It dynamically adjusts layout (e.g., icon left of text, or just icon, or just text)
     * and scales dimensions based on video dimensions.
     */
    fun createWatermarkBitmap(
        videoWidth: Int,
        videoHeight: Int,
        config: RaltaniaWatermarkConfig
    ): Bitmap? {
        // A disabled config yields no bitmap at all, so callers must handle null rather than
        // expect an empty overlay.
        if (!config.isEnabled) return null

        // A logo counts only when the flag is set and a bitmap is supplied; showLogo with a null
        // logo is treated as no logo.
        val hasLogo = config.showLogo && config.logo != null
        // A blank title falls back to a default label
        val titleText = if (config.showTitle) {
            // Because the fallback is non-blank, hasTitle below is true whenever showTitle is set.
            if (!config.title.isNullOrBlank()) config.title else "ExampleApp"
        } else null
        val hasTitle = !titleText.isNullOrBlank()
        val hasSubtitle = config.showSubtitle && !config.subtitle.isNullOrBlank()
        
        // Render a badge only if at least one configuration item is specified.
        if (!hasLogo && !hasTitle && !hasSubtitle) return null

        // The bitmap covers the whole frame, not just the badge. Pixels outside the badge stay
        // transparent, and the badge position is carried by the offsets computed below.
        val bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Base sizes responsive to resolution
        val rawScale = min(videoWidth, videoHeight) / 720f
        // Example: at 1920x1080, rawScale is 1.5, giving title 36, subtitle 24, padding 24, icon
        // 54. At 360x640, rawScale is 0.5, so the clamps raise the title from 12 to 16 and the
        // icon from 18 to 24.
        val titleTextSize = (24f * rawScale).coerceIn(16f, 48f)
        val subtitleTextSize = (16f * rawScale).coerceIn(12f, 32f)
        val badgePadding = (16f * rawScale).coerceIn(10f, 32f)
        val badgeVerticalPadding = (10f * rawScale).coerceIn(6f, 20f)
        val iconSize = (36f * rawScale).coerceIn(24f, 64f)
        val cornerRadius = (12f * rawScale).coerceIn(8f, 24f)

        val titleTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = config.textColor
            textSize = titleTextSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val subtitleTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The subtitle colour is a fixed translucent white and does not follow
            // config.textColor.
            color = Color.parseColor("#DDFFFFFF")
            textSize = subtitleTextSize
            typeface = Typeface.DEFAULT
        }

        val badgeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#77000000") // Semi-transparent glass look
            style = Paint.Style.FILL
        }

        val badgeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#33FFFFFF") // Glass border
            style = Paint.Style.STROKE
            // The stroke width follows the scale but never drops below one pixel.
            strokeWidth = (1.5f * rawScale).coerceAtLeast(1f)
        }

        // measuring texts
        val titleWidth = if (hasTitle) titleTextPaint.measureText(titleText!!) else 0f
        val subtitleWidth = if (hasSubtitle) subtitleTextPaint.measureText(config.subtitle!!) else 0f
        // Both lines are drawn left-aligned at the same x, so the text column is as wide as the
        // longer line.
        val maxTextWidth = max(titleWidth, subtitleWidth)

        // Content measurements
        val contentWidth = maxTextWidth + 
            (if (hasLogo && (hasTitle || hasSubtitle)) iconSize + badgePadding * 0.7f else if (hasLogo) iconSize else 0f)
        // Height is built from text sizes rather than font metrics. When both lines are present,
        // 0.4 of the vertical padding is added between them.
        val contentHeight = if (hasTitle && hasSubtitle) {
            titleTextSize + subtitleTextSize + badgeVerticalPadding * 0.4f
        } else if (hasTitle) {
            titleTextSize
        } else if (hasSubtitle) {
            subtitleTextSize
        } else 0f // only logo

        // At 1080p with a logo and text, the width is the text width + 54 icon + 16.8 gap + 48
        // side padding.
        val badgeWidth = contentWidth + badgePadding * 2f
        // The logo can be taller than the text, so the larger of the two is used. At 1080p with a
        // title only: max(36, 54) + 2 * 15 = 84.
        val badgeHeight = maxOf(contentHeight, if (hasLogo) iconSize else 0f) + badgeVerticalPadding * 2f

        // Margin offset relative to screen corners
        val margin = config.marginPx * rawScale

        // The right and bottom anchors subtract both the badge size and the scaled margin from the
        // frame edge. CENTER ignores the margin.
        val badgeLeft: Float = when (config.position) {
            WatermarkPosition.TOP_LEFT, WatermarkPosition.BOTTOM_LEFT -> margin
            WatermarkPosition.TOP_RIGHT, WatermarkPosition.BOTTOM_RIGHT -> videoWidth - badgeWidth - margin
            WatermarkPosition.CENTER -> (videoWidth - badgeWidth) / 2f
        }

        val badgeTop: Float = when (config.position) {
            WatermarkPosition.TOP_LEFT, WatermarkPosition.TOP_RIGHT -> margin
            WatermarkPosition.BOTTOM_LEFT, WatermarkPosition.BOTTOM_RIGHT -> videoHeight - badgeHeight - margin
            WatermarkPosition.CENTER -> (videoHeight - badgeHeight) / 2f
        }

        val badgeRect = RectF(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + badgeHeight)

        // Draw badge background and border
        canvas.drawRoundRect(badgeRect, cornerRadius, cornerRadius, badgeBgPaint)
        // The border is stroked after the fill, so it sits on top of the background.
        canvas.drawRoundRect(badgeRect, cornerRadius, cornerRadius, badgeBorderPaint)

        // Layout and Draw
        var currentX = badgeLeft + badgePadding

        if (hasLogo) {
            // The icon is centred vertically within the full badge height, whatever the text
            // layout.
            val iconTop = badgeTop + (badgeHeight - iconSize) / 2f
            val destIconRect = RectF(currentX, iconTop, currentX + iconSize, iconTop + iconSize)
            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(config.logo!!, null, destIconRect, iconPaint)
            // The gap after the icon is added only when text follows, matching contentWidth, so
            // the right padding equals the left.
            currentX += iconSize + (if (hasTitle || hasSubtitle) badgePadding * 0.7f else 0f)
        }

        if (hasTitle && hasSubtitle) {
            // drawText takes a baseline y, and 0.85 of the size approximates the ascent, so the
            // title's top lands near the top padding. At 1080p: badgeTop + 15 + 30.6.
            val titleBaseline = badgeTop + badgeVerticalPadding + titleTextSize * 0.85f
            canvas.drawText(titleText!!, currentX, titleBaseline, titleTextPaint)

            // The subtitle baseline is one subtitle size plus 0.3 of the padding below the title
            // baseline.
            val subtitleBaseline = titleBaseline + subtitleTextSize + badgeVerticalPadding * 0.3f
            canvas.drawText(config.subtitle!!, currentX, subtitleBaseline, subtitleTextPaint)
        } else if (hasTitle) {
            // (badgeHeight + 0.7 * size) / 2 places the baseline 0.35 of the text size below the
            // badge middle, which roughly centres the glyphs.
            val textBaseline = badgeTop + (badgeHeight + titleTextSize * 0.7f) / 2f
            canvas.drawText(titleText!!, currentX, textBaseline, titleTextPaint)
        } else if (hasSubtitle) {
            val textBaseline = badgeTop + (badgeHeight + subtitleTextSize * 0.7f) / 2f
            canvas.drawText(config.subtitle!!, currentX, textBaseline, subtitleTextPaint)
        }

        return bitmap
    }

    /**
     * Generates an end-card frame as a solid bitmap
     * based on RaltaniaEndCardConfig.
     */
    fun createEndCardBitmap(
        videoWidth: Int,
        videoHeight: Int,
        endCard: RaltaniaEndCardConfig
    ): Bitmap? {
        // Disabled end cards return null, like disabled watermarks.
        if (!endCard.isEnabled) return null

        val bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The background colour fills the entire frame before anything else is drawn.
        canvas.drawColor(endCard.backgroundColor)

        // The same scale rule applies. At 1080p: logo 144, title 48, tagline 27, button 330 wide
        // and 80 tall (81 clamped), radius 24.
        val rawScale = min(videoWidth, videoHeight) / 720f
        val logoSize = (96f * rawScale).coerceIn(64f, 160f)
        val titleSize = (32f * rawScale).coerceIn(22f, 56f)
        val taglineSize = (18f * rawScale).coerceIn(13f, 32f)
        val buttonWidth = (220f * rawScale).coerceIn(160f, 380f)
        val buttonHeight = (54f * rawScale).coerceIn(40f, 80f)
        val buttonTextSize = (20f * rawScale).coerceIn(15f, 34f)
        val radius = (16f * rawScale).coerceIn(10f, 28f)

        // The layout flows downward from a logo placed above the centre. At 1080p, logoTop is 540
        // - 144 - 75 = 321.
        val centerY = videoHeight / 2f
        
        // Logo sits above the vertical center
        val logoTop = centerY - logoSize - 50f * rawScale
        
        // 1. Draw logo
        if (endCard.showLogo) {
            if (endCard.logo != null) {
                val logoLeft = (videoWidth - logoSize) / 2f
                val rect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)
                val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // A null source rect draws the whole logo scaled into the square, so a non-square
                // logo is stretched.
                canvas.drawBitmap(endCard.logo, null, rect, imgPaint)
            } else {
                // Fallback placeholder rounded square with initial letter
                val logoLeft = (videoWidth - logoSize) / 2f
                val rect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = endCard.ctaBackgroundColor
                }
                canvas.drawRoundRect(rect, radius, radius, bgPaint)

                val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = logoSize * 0.6f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                }
                // A blank appName yields an empty initial, so the tile is drawn without a letter.
                val initial = endCard.appName.trim().take(1).uppercase()
                // The baseline is pushed 0.22 of the logo size below the tile centre so the
                // capital appears vertically centred.
                canvas.drawText(initial, rect.centerX(), rect.centerY() + logoSize * 0.22f, letterPaint)
            }
        }

        // Without a logo, content starts at logoTop itself. With one, content starts 36 * scale
        // below the logo: 321 + 144 + 54 = 519 at 1080p.
        var contentY = logoTop + (if (endCard.showLogo) logoSize + 36f * rawScale else 0f)

        // 2. Draw App Name
        if (endCard.showAppName && endCard.appName.isNotBlank()) {
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = titleSize
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(endCard.appName, videoWidth / 2f, contentY, titlePaint)
            // The advance uses the tagline size plus a gap: 27 + 18 = 45 at 1080p.
            contentY += taglineSize + 12f * rawScale
        }

        // 3. Draw Tagline
        if (endCard.showTagline && endCard.tagline.isNotBlank()) {
            val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#B0FFFFFF")
                textSize = taglineSize
                typeface = Typeface.DEFAULT
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(endCard.tagline, videoWidth / 2f, contentY, tagPaint)
            // After the tagline, a fixed 40 * scale is added before the button offset.
            contentY += 40f * rawScale
        }

        // 4. Draw CTA Button
        if (endCard.showCtaButton && endCard.ctaText.isNotBlank()) {
            val btnLeft = (videoWidth - buttonWidth) / 2f
            // contentY is the last text baseline plus its advance, and the button top sits a
            // further 20 * scale below it.
            val btnTop = contentY + 20f * rawScale
            val btnRect = RectF(btnLeft, btnTop, btnLeft + buttonWidth, btnTop + buttonHeight)

            val btnBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = endCard.ctaBackgroundColor
                style = Paint.Style.FILL
            }
            canvas.drawRoundRect(btnRect, radius, radius, btnBgPaint)

            val btnTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = endCard.ctaTextColor
                textSize = buttonTextSize
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            // The text baseline is the button centre plus 0.35 of the text size, which roughly
            // centres the label vertically.
            val textBaseline = btnRect.centerY() + buttonTextSize * 0.35f
            canvas.drawText(endCard.ctaText, videoWidth / 2f, textBaseline, btnTextPaint)
        }

        return bitmap
    }
}
