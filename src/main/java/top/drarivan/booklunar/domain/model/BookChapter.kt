/*
 * Pairs a chapter title with its ordered list of text blocks.
 */
package top.drarivan.booklunar.domain.model

data class BookChapter(val title: String, val blocks: List<TextBlock>)
