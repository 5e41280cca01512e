/*
 * Wraps a parsed book's chapter list.
 */
package top.drarivan.booklunar.domain.model

data class ParsedBook(
    val chapters: List<BookChapter>,
) {
    /**
     * Sums blocks across all chapters, floored at 1, so a book with no chapters or blocks gives 1,
     * not 0.
     */
    val totalBlocks: Int
        get() = chapters.sumOf { it.blocks.size }.coerceAtLeast(1)
}
