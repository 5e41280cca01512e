/*
 * The native engine stand-in, through NativeBookBridge and LibraryDatabase.indexFile as the app
 * calls them, on small books written by the test.
 */
package top.drarivan.booklunar

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.data.engine.NativeBookBridge

@RunWith(RobolectricTestRunner::class)
class NativeEngineTest {
    /**
     * Flattens each chapter to its title and a list of "kind:text" strings, so a whole book's
     * structure can be compared with one assertEquals.
     */
    private fun chapters(file: File) =
        NativeBookBridge.loadChapters(file.path).chapters.map { c -> c.title to c.blocks.map { "${it.kind}:${it.text}" } }

    @Test fun textAndMarkdownGiveChaptersAndBlocks() {
        // The rest of the class expects the engine to report itself loaded under the test runner.
        assertTrue(NativeBookBridge.isNativeLoaded)
        // The test expects a book with no headings to become one chapter titled "Capítulo 1".
        // Single newlines join lines with a space, so "Uno\ndos" becomes "Uno dos". A line holding
        // only spaces still splits paragraphs.
        assertEquals(listOf("Capítulo 1" to listOf("p:Uno dos", "p:Tres")), chapters(bookFile("a.txt", "Uno\ndos\n\n  \nTres\n")))
        // Each "#" heading opens a chapter. The "##" line stays inside the current chapter as an
        // h2 block.
        val md = bookFile("b.md", "# Inicio\nHola\n\n## Sub\nMás\n# Fin\nAdiós")
        // Each chapter takes its title from its "#" heading and keeps that heading as its first
        // block, h1.
        assertEquals(listOf("Inicio" to listOf("h1:Inicio", "p:Hola", "h2:Sub", "p:Más"), "Fin" to listOf("h1:Fin", "p:Adiós")), chapters(md))
        // inspectMeta must count the same two "#" chapters that loadChapters builds.
        assertEquals(2, NativeBookBridge.inspectMeta(md.path).chapterCount)
    }

    @Test fun epubGivesMetadataSpineChaptersAndCover() {
        // A byte pattern unlike epubFile's default, so the stored cover can only match if it was
        // copied from this book.
        val cover = ByteArray(300) { (it * 7).toByte() }
        val epub = epubFile(cover = cover)
        // Chapters follow the spine, which lists ch2.xhtml first, so "Primero" comes before
        // "Segundo". The title comes from the first heading whether it is h1 or h2. The numeric
        // reference and &lt; &gt; are expected decoded in the block text.
        assertEquals(listOf("Primero" to listOf("h2:Primero", "p:Había una vez!", "p:Otra línea."),
            "Segundo" to listOf("h1:Segundo", "p:Texto del faro <viejo>.")), chapters(epub))
        // The !! makes the test fail outright if indexing returns null.
        val book = LibraryDatabase(app).indexFile(epub)!!
        // "&amp;" in dc:title is expected decoded to "&".
        assertEquals(listOf("Luna & Sol", "Ana Pérez", "es", "EPUB"), listOf(book.title, book.author, book.language, book.format))
        // The cover path must hold exactly the bytes of the manifest item that the "cover" meta
        // names.
        assertArrayEquals(cover, File(book.coverPath).readBytes())
        // The query is upper case and the text is lower case, so a hit requires case-insensitive
        // matching.
        val hits = NativeBookBridge.searchText(epub.path, "FARO")
        // Index 1 is the second chapter in spine order. Block 1 follows its h1 heading at block 0.
        assertEquals(listOf(Triple(1, 1, "Segundo")), hits.map { Triple(it.chapterIndex, it.blockIndex, it.chapterTitle) })
        // The snippet keeps the book's own lower-case text, not the query's case.
        assertTrue(hits[0].snippet.contains("faro"))
        assertTrue(NativeBookBridge.searchText(epub.path, "ausente").isEmpty())
    }

    @Test fun cbzPagesAndUnreadFormats() {
        // The zip holds two images and one text entry, and p2.png is written before p1.jpg.
        val cbz = zipFile("c.cbz", mapOf("p2.png" to byteArrayOf(2), "notas.txt" to byteArrayOf(9), "p1.jpg" to byteArrayOf(1)))
        // Only the image entries count as pages.
        assertEquals(2, NativeBookBridge.cbzPageCount(cbz.path))
        // Page 1 returns p2.png's byte, so pages are ordered by name (p1.jpg is page 0), not by
        // zip order.
        assertArrayEquals(byteArrayOf(2), NativeBookBridge.extractCbzPage(cbz.path, 1))
        // Index 2 is one past the last page and gives null rather than an exception.
        assertNull(NativeBookBridge.extractCbzPage(cbz.path, 2))
        // The file name and extension are the only sources of metadata checked for this format.
        val meta = NativeBookBridge.inspectMeta(bookFile("mi_libro.rtf", "{\\rtf1 hola}").path)
        // The title is the file name with "_" turned into a space and the extension dropped.
        assertEquals(listOf("mi libro", "RTF", ""), listOf(meta.title, meta.format, meta.fingerprint))
    }
}
