/*
 * Lists the book-list sort orders, each paired with a Spanish display label.
 */
package top.drarivan.booklunar.domain.model

enum class SortMode(val label: String) {
    RECENT_READ("Leídos recientemente"),
    RECENT_ADDED("Agregados recientemente"),
    TITLE_ASC("Por título (A–Z)"),
    AUTHOR_ASC("Por autor (A–Z)"),
    FILE_SIZE_DESC("Por tamaño"),
}
