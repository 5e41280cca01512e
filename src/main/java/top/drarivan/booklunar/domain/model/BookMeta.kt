/*
 * Holds metadata extracted from a book file, including an estimated page count, a chapter count
 * and whether a cover exists.
 */
package top.drarivan.booklunar.domain.model

data class BookMeta(
    val title: String,
    val author: String,
    val series: String,
    val language: String,
    val format: String,
    val pageEst: Int,            // estimated page count
    val chapterCount: Int,
    val hasCover: Boolean,
    val fingerprint: String
)
