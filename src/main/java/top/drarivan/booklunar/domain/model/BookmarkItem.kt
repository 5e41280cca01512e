package top.drarivan.booklunar.domain.model

/** Una página marcada en un libro para recuperarla despues. */
data class BookmarkItem(
    val id: Long = 0L,
    val bookId: Long,
    val chapterIndex: Int,
    val blockIndex: Int,
    val pageIndex: Int,
    val label: String,
    val excerpt: String,
    val createdMs: Long = System.currentTimeMillis(),
)
