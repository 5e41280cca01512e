/*
 * Wraps another comparator and breaks its ties by case-insensitive file name. With the
 * folders-first comparator, for example, folders come first and each group is alphabetical.
 */
package top.drarivan.booklunar.ui

import java.io.File
import java.util.Locale

internal class FileNameComparator(private val selector: Comparator<File>) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        val primaryComparison = selector.compare(first, second)
        if (primaryComparison != 0) return primaryComparison
        // Locale.ROOT keeps lowercasing independent of device language; e.g. "Zeta" and "alpha"
        // compare as "zeta" and "alpha", so alpha sorts first.
        val firstName = first.name.lowercase(Locale.ROOT)
        val secondName = second.name.lowercase(Locale.ROOT)
        return compareValues(firstName, secondName)
    }
}
