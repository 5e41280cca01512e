/*
 * Lists the library sections in a fixed order, each paired with its Spanish display title.
 */
package top.drarivan.booklunar.domain.model

/**
 * Apartados de la biblioteca, cada uno con su título visible.
 */
enum class LibrarySection(val title: String) {
    /**
     * Declaration order sets ordinal and entries order, so reordering constants changes both.
     */
    READING_NOW("Leyendo Ahora"),
    BOOKS("Libros y documentos"),
    FAVORITES("Favoritos"),
    TO_READ("Para Leer"),
    HAVE_READ("Leídos"),
    AUTHORS("Autores"),
    SERIES("Series"),
    COLLECTIONS("Colecciones"),
    QUOTES("Citas, notas..."),
    FORMATS("Formatos"),
    LANGUAGES("Idiomas"),
    FOLDERS("Carpetas"),
    DOWNLOADS("Descargas"),
    TRASH("Papelera"),
}
