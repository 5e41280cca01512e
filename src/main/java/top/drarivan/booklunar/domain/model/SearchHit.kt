/*
 * Locates one search match by chapter and block index, with its title and snippet.
 */
package top.drarivan.booklunar.domain.model

data class SearchHit(
    val chapterIndex: Int,
    val blockIndex: Int,
    val chapterTitle: String,
    val snippet: String,
)
