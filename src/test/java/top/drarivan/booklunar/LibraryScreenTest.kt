/*
 * The library screen's jobs, each started as the launcher starts the app and driven by taps.
 */
package top.drarivan.booklunar

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.domain.model.LibrarySection
import top.drarivan.booklunar.domain.model.ReaderPrefs
import top.drarivan.booklunar.domain.model.SortMode
import top.drarivan.booklunar.domain.model.ViewMode

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private val db = LibraryDatabase(app)
    /**
     * Writes a markdown book named after the title, indexes it and sets its title, author and
     * language es.
     */
    private fun add(title: String, author: String = "", text: String = "# $title\n\nTexto de $title.") =
        db.indexFile(bookFile("$title.md", text))!!.also { db.updateBookMetadata(it.id, title, author, "", "es") }
    private fun shown(title: String) = findText(title).isNotEmpty()
    /**
     * Reads the colour of the screen's root view; the cast assumes that background is a plain
     * ColorDrawable.
     */
    private fun background(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background as ColorDrawable).color

    @Test fun startShowsSectionsWithCountsInThePrefsColours() {
        // Dark mode is saved before launch, so the first drawn screen must already use 0xFF1E1E1E.
        ReaderPrefs(appDarkMode = true).save(app)
        add("Alfa")
        val activity = launch()
        assertEquals(0xFF1E1E1E.toInt(), background(activity))
        // Collects each section chip's text in enum order; the first two carry counts, while
        // FOLDERS shows a bare label.
        val chips = LibrarySection.entries.map { findText(it.title).first().text.toString() }
        // Alfa has no reading progress, so Leyendo Ahora counts 0 while the book list counts 1.
        assertEquals(listOf("Leyendo Ahora (0)", "Libros y documentos (1)"), chips.take(2))
        assertEquals("Carpetas", chips[LibrarySection.FOLDERS.ordinal])
        assertTrue(shown("Alfa"))
    }

    @Test fun sectionsGroupsAndSearchFilterTheList() {
        val beta = add("Beta", "Ana"); add("Gama", "Zoe")
        db.updateBookFlags(beta.id, favorite = true)
        launch()
        tap("Favoritos (1)")
        assertTrue(shown("Beta") && !shown("Gama"))
        // Autores lists one chip per author with its count, and picking Zoe narrows the list to
        // Gama.
        tap("Autores (2)"); tap("Zoe (1)")
        assertTrue(shown("Gama") && !shown("Beta"))
        tap("Formatos ("); tap("MD (2)")
        assertTrue(shown("Beta") && shown("Gama"))
        tap("Libros y documentos (")
        // The screen has a single search field, and lowercase zoe still finds the book by author
        // Zoe.
        findText("").filterIsInstance<EditText>().single().setText("zoe")
        assertTrue(shown("Gama") && !shown("Beta"))
        findText("").filterIsInstance<EditText>().single().setText("nadie")
        // An empty result shows Nada por aquí, and so does a section with no books.
        assertTrue(shown("Nada por aquí"))
        tap("Para Leer (0)")
        assertTrue(shown("Nada por aquí"))
    }

    @Test fun collectionsListTheirBooksAndCanBeDeleted() {
        val book = add("Delta"); add("Omega")
        db.setBookInCollection(book.id, db.createCollection("Clásicos"), true)
        launch()
        // The collection chip counts collections, and opening Clásicos lists only Delta.
        tap("Colecciones (1)"); tap("Clásicos (1)")
        assertTrue(shown("Delta") && !shown("Omega"))
        tap("‹ Volver"); tap("ELIMINAR"); tap("Eliminar")
        assertTrue(db.getCollections().isEmpty())
    }

    @Test fun quotesFilterByColourDeleteAndOpenTheirBook() {
        val book = db.indexFile(bookFile("dos.md", "# Uno\n\nPrimero.\n\n# Dos\n\nSegundo capítulo aquí."))!!
        // The two quotes sit in chapters 1 and 0, coloured green and yellow, so Verde must show
        // only the first.
        db.addQuote(book.id, 1, 1, 0, "Segundo capítulo aquí.", "mi nota", "green")
        db.addQuote(book.id, 0, 1, 0, "Primero.", "", "yellow")
        launch()
        tap("Citas, notas... (2)"); tap("Verde")
        assertTrue(shown("mi nota") && !shown("«Primero.»"))
        tap("Todas")
        (findText("«Primero.»").single().parent as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }
        tap("Eliminar")
        assertEquals(listOf("Segundo capítulo aquí."), db.getQuotes().map { it.text })
        // Tapping a quote opens its book at the quote's chapter, so chapter 0's text must not
        // show.
        tap("«Segundo")
        waitFor { shown("Segundo capítulo aquí.") && !shown("Primero.") }
    }

    @Test fun foldersBrowseAndOpenSupportedFiles() {
        val dir = File(Environment.getExternalStorageDirectory(), "Libros").apply { mkdirs() }
        bookFile("cuento.md", "# Cuento\n\nÉrase una vez.", dir)
        launch()
        tap("Carpetas"); tap("▸ Libros/")
        assertTrue(shown("⬑ .."))
        tap("cuento.md")
        // Opening a file from the folder browser also indexes it, taking the title Cuento from its
        // heading.
        waitFor { shown("Érase una vez.") }
        assertEquals("Cuento", db.queryBooks(LibrarySection.BOOKS).single().title)
    }

    @Test fun trashIsEmptiedAfterConfirmation() {
        db.updateBookFlags(add("Viejo").id, inTrash = true)
        launch()
        // The trash is emptied only after the Vaciar confirmation, and its chip then reads 0.
        tap("Papelera (1)"); tap("Vaciar papelera"); tap("Vaciar")
        assertTrue(db.queryBooks(LibrarySection.TRASH).isEmpty() && shown("Papelera (0)"))
    }

    @Test fun sortAndViewChoicesAreSavedAndApplied() {
        add("Zeta"); add("Alfa")
        val activity = launch()
        tap("Ordenar"); tap(SortMode.TITLE_ASC.label)
        // Keeps only the two book titles, in screen order, to check the TITLE_ASC sort.
        val titles = findText("").map { it.text.toString() }.filter { it == "Zeta" || it == "Alfa" }
        assertEquals(listOf("Alfa", "Zeta"), titles)
        tap("Vista"); tap(ViewMode.COMPACT.label)
        assertTrue(shown("Alfa  ·  MD"))
        // Both choices are written to ReaderPrefs, not only applied on screen.
        assertEquals(SortMode.TITLE_ASC to ViewMode.COMPACT, ReaderPrefs.load(activity).let { it.sortMode to it.viewMode })
    }

    @Test fun importTakesThePickedDocumentOrSaysItCouldNot() {
        val activity = launch()
        for (file in listOf(bookFile("importado.md", "# Importado\n\nHola."), bookFile("foto.xyz", "no"))) {
            tap("Importar")
            // Each Importar tap must start an ACTION_OPEN_DOCUMENT request, and the file Uri is
            // handed back as its result.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        assertTrue(shown("Importado"))
        // The md file is imported and listed, while the xyz file leaves the failure toast as the
        // latest one.
        assertEquals("No se pudo importar el documento", ShadowToast.getTextOfLatestToast())
    }

    @Test fun scanFindsBooksOnTheDeviceAndRefreshes() {
        // Only this file is in the device's Download folder, so the scan should report one book
        // and Descargas counts 1.
        bookFile("largo.txt", "Una línea de prueba. ".repeat(20), File(Environment.getExternalStorageDirectory(), "Download"))
        val gone = db.indexFile(bookFile("borrado.txt", "Texto que se borrará. ".repeat(10)))!!
        db.toggleBookmark(gone.id, 0, 1, 0, "Cap", "x"); db.addQuote(gone.id, 0, 1, 0, "Frase", "", "green")
        db.setBookInCollection(gone.id, db.createCollection("Lista"), true)
        // The indexed file is deleted before launch, so the scan drops the book with its bookmark,
        // quote and collection membership.
        File(gone.path).delete()
        launch()
        tap("Escanear")
        waitFor { shown("Escaneo terminado: 1") }
        assertTrue(shown("largo") && shown("Descargas (1)") && shown("Citas, notas... (0)"))
        assertTrue(db.getBookmarks(gone.id).isEmpty() && db.getCollections().single().bookCount == 0)
    }

    @Test fun continueReadingOpensTheLastBookAtItsPosition() {
        val book = db.indexFile(bookFile("seguir.md", "# Uno\n\nA.\n\n# Dos\n\nCapítulo dos."))!!
        // Progress at chapter 1 makes the continue chip name the book Uno, from its first heading,
        // and reopen it at the second chapter.
        db.updateReadingProgress(book.id, 1, 0, 0, 0, 0.5f)
        launch()
        tap("Seguir leyendo: Uno")
        waitFor { shown("Capítulo dos.") }
    }

    @Test fun bookSheetAndSettingsReachTheScreen() {
        add("Libro")
        val activity = launch()
        // A long press on the row holding the title opens the book's sheet.
        findText("Libro").first { it.text == "Libro" }.let { (it.parent.parent as android.view.View).performLongClick() }
        tap("Mover a la Papelera")
        assertTrue(shown("Papelera (1)") && shown("Libros y documentos (0)"))
        tap("Configuraciones")
        // The first switch in settings turns dark mode on, as the background change confirms.
        findViews("").filterIsInstance<Switch>().first().isChecked = true
        assertEquals(0xFF1E1E1E.toInt(), background(activity))
    }

    @Test fun readerOpensAndBackReturnsToARefreshedLibrary() {
        add("Novela", text = "# Novela\n\nPrimer párrafo.")
        val activity = launch()
        tap("Novela")
        waitFor { shown("Primer párrafo.") }
        activity.onBackPressed()
        // Back from the reader refreshes the library, which then shows Leídos at 1 and offers this
        // book to continue reading.
        assertTrue(shown("Leídos (1)") && shown("Seguir leyendo: Novela"))
    }
}
