/*
 * Holds the reader and library settings as one immutable value and stores it in a private
 * SharedPreferences file. load reads every key with the same default the constructor uses. It
 * clamps sizes and speeds to fixed ranges and turns unknown theme, font, sort or view names back
 * into defaults. save writes every field back under the same keys. Callers change a setting by
 * copying the instance and calling save; the keys and encodings in both methods must stay
 * identical, or values silently revert to defaults on the next load.
 */
package top.drarivan.booklunar.domain.model

import android.content.Context

/**
 * The defaults here match the fallbacks passed to the getters in load, so a fresh install and a
 * default-built instance agree. brightness and orientationLock are stored and read back without
 * any range check.
 */
data class ReaderPrefs(
    val appDarkMode: Boolean = false,
    val readerTheme: ReaderTheme = ReaderTheme.DAY,
    val fontFamily: ReaderFontFamily = ReaderFontFamily.SERIF,
    val fontSizeSp: Float = 19f,
    val lineSpacing: Float = 1.42f,
    val marginDp: Int = 20,
    val justifyText: Boolean = true,
    val verticalScroll: Boolean = true,
    val pdfCropMargins: Boolean = false,
    val keepScreenOn: Boolean = true,
    val volumeKeyTurn: Boolean = true,
    val showStatusFooter: Boolean = true,
    val brightness: Float = -1f,
    val orientationLock: Int = 0,
    val ttsSpeed: Float = 1f,
    val sortMode: SortMode = SortMode.RECENT_READ,
    val viewMode: ViewMode = ViewMode.DETAILED,
) {
    companion object {
        /**
         * Clamping happens only here, not in save, so an out-of-range value can be written and is
         * corrected on the next read. For example, a stored fontSizeSp of 40f loads as 34f,
         * marginDp 4 loads as 8, and ttsSpeed 0.5f loads as 0.6f. Theme and font go through
         * fromId, which also copes with a null string.
         */
        fun load(ctx: Context): ReaderPrefs {
            val p = prefs(ctx)
            return ReaderPrefs(
                appDarkMode = p.getBoolean("appDarkMode", false),
                readerTheme = ReaderTheme.fromId(p.getString("readerTheme", "day")),
                fontFamily = ReaderFontFamily.fromId(p.getString("fontFamily", "serif")),
                fontSizeSp = p.getFloat("fontSizeSp", 19f).coerceIn(13f, 34f),
                lineSpacing = p.getFloat("lineSpacing", 1.42f).coerceIn(1.1f, 2.0f),
                marginDp = p.getInt("marginDp", 20).coerceIn(8, 44),
                justifyText = p.getBoolean("justifyText", true),
                verticalScroll = p.getBoolean("verticalScroll", true),
                pdfCropMargins = p.getBoolean("pdfCropMargins", false),
                keepScreenOn = p.getBoolean("keepScreenOn", true),
                volumeKeyTurn = p.getBoolean("volumeKeyTurn", true),
                showStatusFooter = p.getBoolean("showStatusFooter", true),
                brightness = p.getFloat("brightness", -1f),
                orientationLock = p.getInt("orientationLock", 0),
                ttsSpeed = p.getFloat("ttsSpeed", 1f).coerceIn(0.6f, 2.0f),
                // Un nombre ausente o desconocido vuelve al valor por defecto en vez de lanzar.
                sortMode = runCatching { SortMode.valueOf(p.getString("sortMode", "RECENT_READ")!!) }
                    .getOrDefault(SortMode.RECENT_READ),
                viewMode = runCatching { ViewMode.valueOf(p.getString("viewMode", "DETAILED")!!) }
                    .getOrDefault(ViewMode.DETAILED),
            )
        }

        /**
         * load and save both go through this, so they always share one file name; MODE_PRIVATE
         * limits the file to this app.
         */
        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("booklunar_prefs", Context.MODE_PRIVATE)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after already sees the new values. Theme and font are stored by id, and sort and
     * view by constant name, matching what load parses; renaming an enum constant makes the old
     * stored value fall back to its default.
     */
    fun save(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean("appDarkMode", appDarkMode)
            .putString("readerTheme", readerTheme.id)
            .putString("fontFamily", fontFamily.id)
            .putFloat("fontSizeSp", fontSizeSp)
            .putFloat("lineSpacing", lineSpacing)
            .putInt("marginDp", marginDp)
            .putBoolean("justifyText", justifyText)
            .putBoolean("verticalScroll", verticalScroll)
            .putBoolean("pdfCropMargins", pdfCropMargins)
            .putBoolean("keepScreenOn", keepScreenOn)
            .putBoolean("volumeKeyTurn", volumeKeyTurn)
            .putBoolean("showStatusFooter", showStatusFooter)
            .putFloat("brightness", brightness)
            .putInt("orientationLock", orientationLock)
            .putFloat("ttsSpeed", ttsSpeed)
            .putString("sortMode", sortMode.name)
            .putString("viewMode", viewMode.name)
            .apply()
    }
}
