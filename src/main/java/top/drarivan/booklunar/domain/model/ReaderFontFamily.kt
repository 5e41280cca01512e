/*
 * Lists reader font choices, each with a stored id and a display label.
 */
package top.drarivan.booklunar.domain.model

/**
 * Familias tipograficas que puede usar el lector.
 */
enum class ReaderFontFamily(val id: String, val label: String) {
    SERIF("serif", "Serif clásica"),
    SANS("sans", "Sans limpia"),
    SLAB("slab", "Roboto Slab"),
    MONO("mono", "Roboto Mono"),
    ;

    companion object {
        /**
         * Null or unmatched ids, such as "pink", fall back to SERIF.
         */
        fun fromId(id: String?): ReaderFontFamily =
            entries.firstOrNull { it.id == id } ?: SERIF
    }
}
