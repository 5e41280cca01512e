/*
 * Builds the app's shared Android views, drawables, fonts and book cover bitmaps in one
 * stateless-looking object that still holds three pieces of cached state: two lazily loaded
 * typefaces and an LRU cover cache. Pixel sizes come from dp and dpF, which the drawable and
 * button builders use. Covers are produced by getCoverBitmap: it tries the cached entry first,
 * then a downsampled decode of the cover file, and finally renderPlaceholderCover, caching
 * whichever bitmap results.
 */
package top.drarivan.booklunar.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.LruCache
import android.util.TypedValue
import android.widget.ImageView
import java.io.File
import kotlin.math.abs
import top.drarivan.booklunar.domain.model.BookItem
import top.drarivan.booklunar.domain.model.ReaderFontFamily

/** Shared drawing/layout helpers. */
object BookUi {

    fun dp(ctx: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics).toInt()

    fun dpF(ctx: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics)

    /**
     * Filled on first request for the matching family. A failed asset load stores the system
     * fallback, so the asset is not retried afterwards.
     */
    private var monoFont: Typeface? = null
    private var slabFont: Typeface? = null

    fun typeface(ctx: Context, family: ReaderFontFamily): Typeface = when (family) {
        ReaderFontFamily.SANS -> Typeface.SANS_SERIF
        ReaderFontFamily.SERIF -> Typeface.SERIF
        ReaderFontFamily.MONO -> monoFont ?: runCatching {
            Typeface.createFromAsset(ctx.assets, "fonts/RobotoMono-Regular.ttf")
        }.getOrElse { Typeface.MONOSPACE }.also { monoFont = it }
        ReaderFontFamily.SLAB -> slabFont ?: runCatching {
            Typeface.createFromAsset(ctx.assets, "fonts/RobotoSlab-Regular.ttf")
        }.getOrElse { Typeface.SERIF }.also { slabFont = it }
    }

    /** Looks up a drawable by name and tints it; null if it doesn't exist. */
    fun icon(ctx: Context, name: String, tint: Int): Drawable? {
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        val id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
        if (id == 0) return null
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        val d = ctx.getDrawable(id)?.mutate() ?: return null
        d.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        return d
    }

    /** An icon-only button with a circular ripple (tinted icon). */
    fun iconButton(
        ctx: Context,
        iconName: String,
        tint: Int,
        sizeDp: Float = 44f,
        padDp: Float = 10f,
        onClick: () -> Unit,
    ): ImageView {
        return ImageView(ctx).apply {
            val pad = dp(ctx, padDp)
            setPadding(pad, pad, pad, pad)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // A missing icon name yields null here, leaving an empty but still clickable circle.
            setImageDrawable(icon(ctx, iconName, tint))
            background = rippleCircle(0x28808080)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            // The size is applied as a minimum, so the view can still grow but a tap target is
            // never below sizeDp.
            minimumWidth = dp(ctx, sizeDp)
            minimumHeight = dp(ctx, sizeDp)
        }
    }

    fun roundedBg(
        fillColor: Int,
        radiusDp: Float,
        ctx: Context,
        strokeColor: Int = Color.TRANSPARENT,
        strokeDp: Float = 0f,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpF(ctx, radiusDp)
            setColor(fillColor)
            // A stroke is added only when both the width is positive and the colour is visible.
            // coerceAtLeast keeps a hairline such as 0.3dp on a low-density screen from rounding
            // down to 0 px.
            if (strokeDp > 0f && strokeColor != Color.TRANSPARENT) {
                setStroke(dp(ctx, strokeDp).coerceAtLeast(1), strokeColor)
            }
        }

    /** A ripple-backed rounded drawable. */
    fun rippleRect(
        ctx: Context,
        fillColor: Int,
        radiusDp: Float = 0f,
        rippleColor: Int = 0x26888888,
        strokeColor: Int = Color.TRANSPARENT,
        strokeDp: Float = 0f,
    ): Drawable {
        val content = roundedBg(fillColor, radiusDp, ctx, strokeColor, strokeDp)
        return RippleDrawable(ColorStateList.valueOf(rippleColor), content, null)
    }

    fun rippleCircle(rippleColor: Int = 0x28888888): Drawable {
        // With no content layer, the view shows nothing at rest, and the pressed ripple is clipped
        // to this white oval mask.
        val mask = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
        return RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask)
    }

    /** Badge color per format. */
    fun formatBadgeColor(format: String): Int = when (format.uppercase()) {
        "PDF" -> 0xFFC62828.toInt()
        "EPUB" -> 0xFF0077B6.toInt()
        "FB2" -> 0xFF2E7D32.toInt()
        "MOBI", "AZW", "PRC" -> 0xFFEF6C00.toInt()
        "CBZ" -> 0xFF6A1B9A.toInt()
        "RTF" -> 0xFF00838F.toInt()
        "DOCX" -> 0xFF1565C0.toInt()
        else -> 0xFF455A64.toInt()
    }

    /**
     * Sizes are counted in KB, so the budget is 16 × 1024 KB. A 180 × 256 ARGB_8888 placeholder
     * costs 180 KB, and tiny bitmaps count as at least 1.
     */
    private val coverCache = object : LruCache<String, Bitmap>(16 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = maxOf(value.byteCount / 1024, 1)
    }

    /** Cover image from coverPath if it decodes, otherwise a generated placeholder.
     *  Bitmaps are cached; recycled cache entries are ignored. */
    fun getCoverBitmap(book: BookItem): Bitmap {
        // Books without a cover file share a generated entry when their format and title match.
        val key = book.coverPath.ifEmpty { "gen:${book.format}:${book.title}" }
        // A recycled bitmap cannot be drawn, so it is treated as a miss and rebuilt.
        coverCache.get(key)?.let { if (!it.isRecycled) return it }

        if (book.coverPath.isNotEmpty()) {
            val file = File(book.coverPath)
            if (file.isFile) {
                // This first pass reads only the dimensions, so the sample size can be chosen
                // before any pixels are allocated.
                val srcOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, srcOpts)
                val reqW = 220
                val reqH = 320
                // For example, 660 × 960 gives min(3, 3) = 3. A source smaller than 220 × 320, or
                // a failed bounds read that reports -1, falls back to 1.
                val sample = maxOf(1, minOf(srcOpts.outWidth / reqW, srcOpts.outHeight / reqH))
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull()
                    ?.takeIf { it.width > 16 && it.height > 16 }?.let {
                        coverCache.put(key, it)
                        return it
                    }
            }
        }
        // Fall back to a generated typographic cover.
        return renderPlaceholderCover(book).also { coverCache.put(key, it) }
    }

    /** Typographic placeholder cover (gradient + format badge + wrapped title). */
    private fun renderPlaceholderCover(book: BookItem): Bitmap {
        val w = 180
        val h = 256
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val palettes = arrayOf(
            intArrayOf(0xFF0061C1.toInt(), 0xFF0A2E47.toInt()),
            intArrayOf(0xFF00796B.toInt(), 0xFF073B35.toInt()),
            intArrayOf(0xFF5D4037.toInt(), 0xFF2B1B17.toInt()),
            intArrayOf(0xFF283593.toInt(), 0xFF10194E.toInt()),
            intArrayOf(0xFFAD1457.toInt(), 0xFF4A0A26.toInt()),
            intArrayOf(0xFF1565C0.toInt(), 0xFF0A2D57.toInt()),
            intArrayOf(0xFF37474F.toInt(), 0xFF161D22.toInt()),
        )
        // PDF always gets its own fixed pair. Other formats pick a pair from the title hash.
        val colors = if (book.format.equals("PDF", ignoreCase = true)) {
            intArrayOf(0xFFB71C1C.toInt(), 0xFF5D0E0E.toInt())
        } else {
            // The remainder can be negative, and abs maps it back into 0..6. For example, a hash
            // of -10 gives -3, which becomes 3.
            palettes[abs(book.title.hashCode() % palettes.size)]
        }
        val gradient = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), colors[0], colors[1], Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 10f, 10f, gradient)

        // Spine shading
        canvas.drawRect(0f, 0f, 14f, h.toFloat(), Paint().apply { color = 0x33000000 })
        canvas.drawRect(14f, 0f, 16f, h.toFloat(), Paint().apply { color = 0x22FFFFFF })

        val badge = formatBadgeColor(book.format)
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x44000000 }
        val badgeRect = RectF(24f, 204f, 162f, 236f)
        canvas.drawRoundRect(badgeRect, 8f, 8f, badgePaint)

        val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 20f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The x value of 95 is the horizontal centre for the label, because textAlign is CENTER.
        canvas.drawText(book.format.uppercase(), 95f, 227f, badgeText)

        // Top stripe with format color.
        val stripe = Paint().apply { color = badge }
        // The stripe starts at x = 16, just past the spine shading, and uses the per-format badge
        // colour.
        canvas.drawRect(16f, 0f, w.toFloat(), 7f, stripe)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xF2FFFFFF.toInt()
            textSize = 19f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val maxWidth = 138f
        val lines = mutableListOf<String>()
        var current = ""
        // Words are wrapped greedily: each word is appended while the line stays within maxWidth,
        // otherwise a new line is started.
        for (word in book.title.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (titlePaint.measureText(candidate) <= maxWidth) {
                current = candidate
            } else {
                if (current.isNotEmpty()) lines.add(current)
                current = word
                // Once four lines are stored, the loop stops, and any remaining words are dropped.
                if (lines.size >= 4) break
            }
        }
        // The pending line is kept only if fewer than four lines exist, so the title never exceeds
        // four lines.
        if (current.isNotEmpty() && lines.size < 4) lines.add(current)

        var y = 48f
        for (line in lines) {
            // A single word wider than maxWidth still gets its own line. take(22) trims it.
            canvas.drawText(line.take(22), 24f, y, titlePaint)
            y += 24f
        }
        if (book.author.isNotBlank()) {
            val authorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xB8FFFFFF.toInt()
                textSize = 14f
                typeface = Typeface.SANS_SERIF
            }
            // The author sits 12 px below the next title baseline. With four title lines, y is
            // 144, so the author is drawn at 156.
            canvas.drawText(book.author.take(20), 24f, y + 12f, authorPaint)
        }
        return bmp
    }
}
