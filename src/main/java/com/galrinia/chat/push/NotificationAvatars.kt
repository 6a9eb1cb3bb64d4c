package com.galrinia.chat.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.ContextCompat
import com.galrinia.chat.R

/**
 * Рендер круглого аватара (инициалы или значок приложения) для large icon уведомления через Canvas.
 * Singleton с LRU-кешем готовых bitmap.
 */
internal object NotificationAvatars {

    /** Палитра аватаров: две пары цветов (фон / текст), выбор по чётности хеша seed. */
    private const val ORANGE_BG = 0xFFFDEBCD.toInt()
    private const val ORANGE_TEXT = 0xFF7A4E00.toInt()
    private const val PURPLE_BG = 0xFFE9D9F0.toInt()
    private const val PURPLE_TEXT = 0xFF5F2C71.toInt()

    /** Ёмкость LRU-кеша bitmap. */
    private const val MAX_ENTRIES = 24

    /** Максимальный размер large icon в пикселях (ограничение по памяти). */
    private const val MAX_SIZE_PX = 256

    /**
     * LruCache counts entries, not bytes: at 256 px in ARGB_8888 each bitmap is 256*256*4 = 262144
     * bytes, so 24 entries hold at most about 6 MB.
     */
    private val cache = LruCache<String, Bitmap>(MAX_ENTRIES)

    /** Возвращает Bitmap для [spec] размером `android.R.dimen.notification_large_icon_width`, или null при ошибке. */
    fun bitmap(context: Context, spec: AvatarSpec?): Bitmap? {
        if (spec == null) return null
        return try {
            val size = context.resources
                .getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
                .coerceIn(48, MAX_SIZE_PX)
            // Цвет аватара зависит от бита 0 хеша seed, поэтому он входит в ключ вместе с
            // инициалами и размером — иначе одинаковые инициалы получали бы bitmap другого цвета.
            val key = "${spec.initials}|${spec.seed.hashCode() and 1}|$size"
            // The same Bitmap instance is handed to every caller with an equal key, so callers
            // must not recycle or draw on it.
            cache.get(key) ?: render(context, spec, size).also { cache.put(key, it) }
        } catch (e: Exception) {
            // Any Exception while sizing or rendering yields null, the same result as a null spec,
            // instead of propagating.
            null
        }
    }

    private fun render(context: Context, spec: AvatarSpec, size: Int): Bitmap {
        val seed = spec.seed
        // "and 1" gives 0 or 1 even for negative hash codes, matching the colour bit used in the
        // cache key.
        val even = (seed.hashCode() and 1) == 0
        val bg = if (even) PURPLE_BG else ORANGE_BG
        val fg = if (even) PURPLE_TEXT else ORANGE_TEXT

        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = size / 2f
        val cy = size / 2f
        val r = size / 2f

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
        canvas.drawCircle(cx, cy, r, bgPaint)

        // content
        val initials = spec.initials
        if (initials != null) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fg
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
                // 46% размера для одного символа, 38% для нескольких.
                val codepoints = initials.codePointCount(0, initials.length)
                // codePointCount counts a surrogate pair as one character; for size 128 this gives
                // 58.88 px for one character and 48.64 px for more.
                textSize = size * if (codepoints > 1) 0.38f else 0.46f
            }
            // Ascent is negative and descent positive, so this centres the glyphs vertically:
            // ascent -40 and descent 10 put the baseline at cy + 15.
            val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initials, cx, baseline, textPaint)
        } else {
            // Без инициалов — значок приложения, тонированный цветом текста, по центру круга.
            val logoInsetDp = size * 0.22f  // иконка занимает ~56% круга
            // For size 128 the inset is 28, so the icon gets bounds 28..100, 72 px or about 56% of
            // the circle.
            val logoRect = (logoInsetDp).toInt()
            // mutate() keeps setTint from changing other drawables that share the same constant
            // state.
            val layer = ContextCompat.getDrawable(context, R.drawable.ic_stat_galrinia)?.mutate()
            if (layer != null) {
                layer.setBounds(
                    logoRect,
                    logoRect,
                    size - logoRect,
                    size - logoRect,
                )
                layer.setTint(fg)
                layer.draw(canvas)
            }
        }

        return bmp
    }
}
