/*
 * Pairs each book-list layout with a Spanish label string.
 */
package top.drarivan.booklunar.domain.model

/**
 * Modos de visualización disponibles para la lista de libros.
 */
enum class ViewMode(val label: String) {
    DETAILED("Detallada"),
    COMPACT("Compacta"),
    GRID("Cuadrícula"),
}
