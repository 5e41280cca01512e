/*
 * Puts directories before files because false sorts before true; entries of the same kind tie.
 */
package top.drarivan.booklunar.ui

import java.io.File

internal class FoldersFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        return compareValues(!first.isDirectory, !second.isDirectory)
    }
}
