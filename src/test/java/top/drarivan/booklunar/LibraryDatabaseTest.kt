/*
 * The rules that the library's jobs rest on, through LibraryDatabase under Robolectric.
 */
package top.drarivan.booklunar

import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.domain.model.LibrarySection
import top.drarivan.booklunar.domain.model.LibrarySection.*
import top.drarivan.booklunar.domain.model.SortMode

@RunWith(RobolectricTestRunner::class)
class LibraryDatabaseTest {
    private val db = LibraryDatabase(app)

    /**
     * Indexes a freshly written file and fails the test through !! if indexFile rejects it. The
     * default text keeps the file non-empty, because an empty file is rejected.
     */
    private fun add(name: String, text: String = "texto $name", dir: File = app.filesDir) = db.indexFile(bookFile(name, text, dir))!!
    /**
     * Returns titles in query order, with TITLE_ASC and no search by default, so list assertions
     * depend on the sort that is passed.
     */
    private fun titles(section: LibrarySection, sort: SortMode = SortMode.TITLE_ASC, q: String = "") =
        db.queryBooks(section, searchQuery = q, sortMode = sort).map { it.title }

    @Test fun indexFileAcceptsSupportedFilesAndKeepsStateOnReindex() {
        // Both an empty file and an unknown extension make indexFile return null instead of a
        // book.
        assertNull(db.indexFile(bookFile("vacio.txt", "")))
        assertNull(db.indexFile(bookFile("nota.xyz", "algo")))
        // A markdown heading supplies the title: # Uno gives Uno.
        val book = add("uno.md", "# Uno\n\ntexto")
        assertEquals("Uno", book.title)
        db.updateBookFlags(book.id, favorite = true)
        db.updateReadingProgress(book.id, 1, 2, 3, 10, 0.4f)
        // Reindexing the same path keeps the favorite flag and the saved chapter, block and page
        // rather than resetting them.
        val again = db.indexFile(File(book.path))!!
        assertTrue(again.isFavorite)
        assertEquals(listOf(1, 2, 3), listOf(again.currentChapter, again.currentBlock, again.currentPage))
    }

    @Test fun sectionsFiltersSortsAndCountsAgree() {
        // Sizes of 50, 500 and 5000 characters fix the FILE_SIZE_DESC order below as gama, beta,
        // alfa.
        val a = add("alfa.txt", "a".repeat(50))
        // Only this file sits in a Download folder, which is what puts Beta alone in DOWNLOADS.
        val b = add("beta.txt", "b".repeat(500), File(app.filesDir, "Download"))
        val c = add("gama.txt", "c".repeat(5000))
        db.updateBookMetadata(a.id, "Alfa", "Zoe", "Saga", "es")
        db.updateBookMetadata(b.id, "Beta", "Ana", "", "en")
        // The title is blank, so the book reads back as Sin título.
        db.updateBookMetadata(c.id, "  ", "Ana", "Saga", "es")
        db.updateBookFlags(a.id, favorite = true, toRead = true)
        db.updateReadingProgress(b.id, 0, 0, 0, 0, 0.5f)
        // Progress 0.5 leaves Beta in READING_NOW, while 0.99 puts this book in HAVE_READ instead.
        db.updateReadingProgress(c.id, 0, 0, 0, 0, 0.99f)
        assertEquals("Sin título", db.getBookById(c.id)!!.title)
        assertEquals(listOf("Beta"), titles(READING_NOW))
        assertEquals(listOf("Alfa"), titles(FAVORITES))
        assertEquals(listOf("Alfa"), titles(TO_READ))
        assertEquals(listOf("Sin título"), titles(HAVE_READ))
        assertEquals(listOf("Beta"), titles(DOWNLOADS))
        // The search is trimmed, ignores case and matches the author, so ANA finds Beta and Sin
        // título.
        assertEquals(listOf("Beta", "Sin título"), titles(BOOKS, q = " ANA "))
        assertEquals(listOf("Sin título", "Beta", "Alfa"), titles(BOOKS, SortMode.FILE_SIZE_DESC))
        // Both Ana books come before Zoe's Alfa, with Beta ahead of Sin título.
        assertEquals(listOf("Beta", "Sin título", "Alfa"), titles(BOOKS, SortMode.AUTHOR_ASC))
        // This book's progress was updated last, so RECENT_READ puts it first.
        assertEquals("Sin título", titles(BOOKS, SortMode.RECENT_READ).first())
        assertEquals(listOf("Alfa", "Sin título"), db.queryBooks(BOOKS, seriesFilter = "Saga", sortMode = SortMode.TITLE_ASC).map { it.title })
        assertEquals(listOf("Beta"), db.queryBooks(BOOKS, authorFilter = "Ana", languageFilter = "en").map { it.title })
        assertEquals(3, db.queryBooks(BOOKS, formatFilter = "txt").size)
        // The name is trimmed, so the later Clásicos counts as a duplicate and returns -1, as does
        // a blank name.
        val coll = db.createCollection(" Clásicos ")
        assertEquals(-1L, db.createCollection("Clásicos"))
        assertEquals(-1L, db.createCollection("  "))
        db.setBookInCollection(a.id, coll, true)
        assertEquals(listOf("Alfa"), db.queryBooks(BOOKS, collectionIdFilter = coll).map { it.title })
        db.updateBookFlags(c.id, inTrash = true)
        assertEquals(listOf("Sin título"), titles(TRASH))
        val counts = db.getSectionCounts()
        // With c in the trash, each section's count must equal the size of its own query.
        listOf(READING_NOW, BOOKS, FAVORITES, TO_READ, HAVE_READ, DOWNLOADS, TRASH).forEach {
            assertEquals(it.name, db.queryBooks(it).size, counts[it])
        }
        // Trashed books drop out of grouping: Ana counts only Beta and Zoe only Alfa, sorted by
        // name.
        assertEquals(listOf("Ana" to 1, "Zoe" to 1), db.getGroupedField("author"))
        assertEquals(emptyList<Pair<String, Int>>(), db.getGroupedField("path"))
        // Formats come back upper-cased, and the count of 2 again leaves out the trashed book.
        assertEquals(listOf("TXT" to 2), db.getAvailableFormats())
        assertEquals(2, counts[AUTHORS])
    }

    @Test fun progressBookmarksQuotesAndDeletion() {
        val book = add("libro.txt")
        // Negative positions clamp to 0 and progress 1.7 clamps to 1, which also marks the book as
        // read.
        db.updateReadingProgress(book.id, -1, -2, -3, 0, 1.7f)
        val read = db.getBookById(book.id)!!
        assertEquals(listOf(0, 0, 0), listOf(read.currentChapter, read.currentBlock, read.currentPage))
        assertEquals(1f, read.progress)
        assertTrue(read.isHaveRead)
        // Bookmarks at blocks 10 and 13 each return true. Toggling block 12 with text x then
        // returns false and removes the one at 10, leaving 13.
        assertTrue(db.toggleBookmark(book.id, 0, 10, 0, "Cap", "x"))
        assertTrue(db.toggleBookmark(book.id, 0, 13, 0, "Cap", "y"))
        assertFalse(db.toggleBookmark(book.id, 0, 12, 0, "Cap", "x"))
        assertEquals(listOf(13), db.getBookmarks(book.id).map { it.blockIndex })
        // The quote text is trimmed, so it reads back as Frase under the green filter.
        db.addQuote(book.id, 0, 1, 0, " Frase ", "nota", "green")
        db.addQuote(book.id, 0, 2, 0, "Otra", "", "coral")
        assertEquals(listOf("Frase"), db.getQuotes(colorFilter = "green").map { it.text })
        val coll = db.createCollection("Lista")
        db.setBookInCollection(book.id, coll, true)
        val backup = JSONObject(db.exportBackupJson().readText())
        assertEquals(book.path, backup.getJSONArray("books").getJSONObject(0).getString("path"))
        assertEquals(2, backup.getJSONArray("quotes").length())
        db.updateBookFlags(book.id, inTrash = true)
        // Emptying the trash deletes the book together with its bookmarks and quotes and takes it
        // out of the collection. The collection itself stays, with a count of 0.
        db.emptyTrash()
        assertNull(db.getBookById(book.id))
        assertTrue(db.getBookmarks(book.id).isEmpty() && db.getQuotes(book.id).isEmpty())
        assertEquals(0, db.getCollections().single().bookCount)
    }

    @Test fun importFromUriIndexesFilesInPlaceAndCopiesContent() {
        val file = bookFile("local.txt", "hola")
        assertEquals(file.canonicalPath, db.importFromUri(Uri.fromFile(file))!!.path)
        val shared = File(app.cacheDir, "compartido.txt").apply { writeText("contenido") }
        val uri = top.drarivan.booklunar.core.BookFileProvider.getUriForCacheFile(app, shared)
        // Registers the provider with Robolectric under the Uri's authority so the content
        // resolver can open it.
        org.robolectric.Robolectric.setupContentProvider(top.drarivan.booklunar.core.BookFileProvider::class.java, uri.authority)
        val copy = db.importFromUri(uri)!!
        // A provider Uri is copied into importsDir under the shared file's name, while a file Uri
        // is indexed where it lies.
        assertEquals(File(db.importsDir, "compartido.txt").canonicalPath, copy.path)
        assertEquals("contenido", File(copy.path).readText())
    }
}
