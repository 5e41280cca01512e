/*
 * Maps each highlight color to a stored id, a Spanish label and two ARGB ints.
 */
package top.drarivan.booklunar.domain.model

/** Colores disponibles para resaltar citas, con su tono de fondo translúcido. */
enum class QuoteColor(
    val id: String,
    val label: String,
    val argb: Int,
    val tintBg: Int,
) {
    /**
     * toInt() turns these hex literals, which exceed Int.MAX_VALUE and so are Long, into Int;
     * tintBg keeps the same RGB with a low alpha byte.
     */
    YELLOW("yellow", "Amarillo", 0xFFFFC107.toInt(), 0x38FFC107),
    GREEN("green", "Verde", 0xFF1D873B.toInt(), 0x351D873B),
    CYAN("cyan", "Cian", 0xFF3CCCE5.toInt(), 0x353CCCE5),
    CORAL("coral", "Coral", 0xFFB24F53.toInt(), 0x38B24F53),
    ORANGE("orange", "Naranja", 0xFFFF7043.toInt(), 0x38FF7043);

    companion object {
        /**
         * Null or unknown ids give YELLOW.
         */
        fun fromId(id: String?): QuoteColor = entries.firstOrNull { it.id == id } ?: YELLOW
    }
}
