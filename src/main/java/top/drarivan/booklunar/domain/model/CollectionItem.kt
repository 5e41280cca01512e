/*
 * Names a user collection of books, with its book count and creation time.
 */
package top.drarivan.booklunar.domain.model

data class CollectionItem(
    val id: Long = 0,
    val name: String,
    val bookCount: Int = 0,
    val createdMs: Long = System.currentTimeMillis(),
)
