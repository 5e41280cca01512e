/*
 * Holds one library book as an immutable record of its file, metadata, reading position and shelf
 * flags, so updates create a new instance with copy. Two helpers turn the raw size and progress
 * fraction into display values.
 */
package top.drarivan.booklunar.domain.model

data class BookItem(
    val id: Long = 0,
    val path: String,
    val title: String,
    val author: String = "",
    val series: String = "",
    val language: String = "",
    val format: String = "TXT",
    val fileSize: Long = 0L,
    val coverPath: String = "",
    val fingerprint: String = "",
    /** Total pages. */
    val pageCount: Int = 1,
    val currentChapter: Int = 0,
    /** Block index within currentChapter the reader was last at. */
    val currentBlock: Int = 0,
    /** Current page. */
    val currentPage: Int = 0,
    val progress: Float = 0f,
    val isFavorite: Boolean = false,
    val isToRead: Boolean = false,
    val isHaveRead: Boolean = false,
    val isInTrash: Boolean = false,
    val lastReadMs: Long = 0L,
    val addedMs: Long = System.currentTimeMillis()
) {
    /** True for the PDF and CBZ formats. */
    val isFixedLayout: Boolean get() = format.equals("PDF", ignoreCase = true) ||
                                        format.equals("CBZ", ignoreCase = true)
    /**
     * Picks the largest unit that fits: 1536 gives "1 KB" because integer division truncates, and
     * 1572864 gives "1.5 MB"; a negative size is clamped and shows "0 B".
     */
    fun formattedSize(): String {
        val b = fileSize.coerceAtLeast(0L)
        return when {
            b >= 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024.0))
            b >= 1024        -> "%d KB".format(b / 1024)
            else             -> "$b B"
        }
    }
    /**
     * Clamps first, so 1.5 gives 100; truncation turns 0.996 into 99.
     */
    fun progressPercent(): Int = (progress.coerceIn(0f,1f) * 100).toInt()
}
