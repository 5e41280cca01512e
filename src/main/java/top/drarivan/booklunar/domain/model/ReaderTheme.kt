/*
 * Defines the fixed set of reader colour themes, each with a stable string id, a display label, a
 * colour for each screen area and a dark flag. The id is what ReaderPrefs persists, and fromId
 * maps it back to a constant. It falls back to DAY, so a missing or stale id still yields a usable
 * theme.
 */
package top.drarivan.booklunar.domain.model

/**
 * The colours are hex literals that do not fit in an Int, so Kotlin types them as Long. toInt()
 * keeps the low 32 bits, so values above Int.MAX_VALUE become negative Ints with the same bit
 * pattern.
 */
enum class ReaderTheme(
    val id: String, val label: String,
    val appBarBg: Int, val statusBarBg: Int,
    val pageBg: Int, val surfaceBg: Int, val cardBg: Int,
    val textPrimary: Int, val textSecondary: Int, val accent: Int,
    val divider: Int, val isDark: Boolean,
) {
    DAY(
        id = "day", label = "Día",
        appBarBg = 0xFF0061C1.toInt(), statusBarBg = 0xFF004C99.toInt(),
        pageBg = 0xFFFFFFFF.toInt(), surfaceBg = 0xFFF5F5F5.toInt(), cardBg = 0xFFFFFFFF.toInt(),
        textPrimary = 0xDE000000.toInt(), textSecondary = 0x8A000000.toInt(), accent = 0xFF009AC4.toInt(),
        divider = 0x1F000000, isDark = false,
    ),
    SEPIA(
        id = "sepia", label = "Sepia",
        appBarBg = 0xFF644D32.toInt(), statusBarBg = 0xFF4F3B25.toInt(),
        pageBg = 0xFFF0DEC7.toInt(), surfaceBg = 0xFFE4D0BA.toInt(), cardBg = 0xFFF5E6D3.toInt(),
        textPrimary = 0xFF4D3822.toInt(), textSecondary = 0xFF7B6247.toInt(), accent = 0xFF9E642C.toInt(),
        divider = 0x26644D32, isDark = false,
    ),
    TWILIGHT(
        id = "twilight", label = "Crepúsculo",
        appBarBg = 0xFF0A2E35.toInt(), statusBarBg = 0xFF051E25.toInt(),
        pageBg = 0xFF17323F.toInt(), surfaceBg = 0xFF10252E.toInt(), cardBg = 0xFF1C3846.toInt(),
        textPrimary = 0xFFCBD4D8.toInt(), textSecondary = 0xFF8FA1A8.toInt(), accent = 0xFF3CCCE5.toInt(),
        divider = 0x24FFFFFF, isDark = true,
    ),
    NIGHT(
        id = "night", label = "Noche",
        appBarBg = 0xFF212121.toInt(), statusBarBg = 0xFF141414.toInt(),
        pageBg = 0xFF282828.toInt(), surfaceBg = 0xFF1E1E1E.toInt(), cardBg = 0xFF323232.toInt(),
        textPrimary = 0xFFCCCCCC.toInt(), textSecondary = 0xFF949494.toInt(), accent = 0xFF3CCCE5.toInt(),
        divider = 0x22FFFFFF, isDark = true,
    ),
    CONSOLE(
        id = "console", label = "Consola",
        appBarBg = 0xFF0B0F0B.toInt(), statusBarBg = 0xFF000000.toInt(),
        pageBg = 0xFF000000.toInt(), surfaceBg = 0xFF0A0D0A.toInt(), cardBg = 0xFF121612.toInt(),
        textPrimary = 0xFF8AC48A.toInt(), textSecondary = 0xFF5D8A5D.toInt(), accent = 0xFF52D17A.toInt(),
        divider = 0x248AC48A, isDark = true,
    );

    companion object {
        /**
         * Matching is exact and case-sensitive on id, not label. So "sepia" gives SEPIA, but
         * "Sepia", an empty string or null all give DAY.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: DAY
    }
}
