/*
 * Holds one piece of text together with a string naming its kind.
 */
package top.drarivan.booklunar.domain.model

data class TextBlock(
    val kind: String,
    val text: String,
)
