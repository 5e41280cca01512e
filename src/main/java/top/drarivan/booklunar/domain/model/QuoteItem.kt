package top.drarivan.booklunar.domain.model

/** Una cita marcada en el lector. */
data class QuoteItem(
    val id: Long = 0L,
    val bookId: Long,
    val bookTitle: String = "",
    val chapterIndex: Int,
    val blockIndex: Int,
    val pageIndex: Int,
    val text: String,
    val note: String = "",
    val colorId: String = QuoteColor.YELLOW.id,
    val createdMs: Long = System.currentTimeMillis(),
)
