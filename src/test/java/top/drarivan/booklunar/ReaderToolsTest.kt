/*
 * The reader's tools from its top bar: bookmarks, quotes, in-book search, read aloud and the
 * reading settings, each from MainActivity with a book open.
 */
package top.drarivan.booklunar

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.domain.model.ReaderPrefs

@RunWith(RobolectricTestRunner::class)
class ReaderToolsTest {
    /**
     * Books indexed here are expected to appear in the list of the activity launched in openBook.
     */
    private val db = LibraryDatabase(app)
    private lateinit var activity: MainActivity
    private fun shown(text: String) = findText(text).isNotEmpty()
    /**
     * Calls onKeyDown directly, the same way the reader receives volume keys.
     */
    private fun volume(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

    /**
     * Runs before each test, so every test starts with "Uno" open on a two-chapter book whose
     * second chapter contains "faro".
     */
    @Before fun openBook() {
        db.indexFile(bookFile("dos.md", "# Uno\n\nPrimer capítulo.\n\nSigue el uno.\n\n# Dos\n\nSegundo capítulo con faro."))
        activity = launch()
        tap("Uno")
        waitFor { shown("Primer capítulo.") }
    }

    @Test fun bookmarkTogglesAndJumpsFromTheList() {
        // The same button adds a bookmark and then removes it, and each toggle shows its own
        // toast.
        tap("Marcar página")
        assertEquals("Señalador agregado", ShadowToast.getTextOfLatestToast())
        tap("Marcar página")
        assertEquals("Señalador eliminado", ShadowToast.getTextOfLatestToast())
        volume(KeyEvent.KEYCODE_VOLUME_UP)
        waitFor { shown("Segundo capítulo") }
        // This bookmark is left in place on chapter two before going back to chapter one.
        tap("Marcar página")
        volume(KeyEvent.KEYCODE_VOLUME_DOWN)
        waitFor { shown("Primer capítulo.") }
        // The list entry's text starts with the chapter title and a newline, so "Dos\n" picks the
        // chapter-two entry.
        tap("Señaladores"); tap("Dos\n")
        waitFor { shown("Segundo capítulo") && !shown("Primer capítulo.") }
    }

    @Test fun savedQuoteShowsItsColourAndReachesTheLibrary() {
        val block = findText("Sigue el uno.").single()
        // A long press on a block opens the quote editor, where a colour and a note are chosen.
        block.performLongClick()
        tap("Verde")
        findViews("").filterIsInstance<EditText>().single().setText("buena frase")
        tap("Guardar")
        fun tint() = (findText("Sigue el uno.").single().background as android.graphics.drawable.ColorDrawable).color
        // The block's background becomes the chosen colour: Verde is expected as 0x351D873B.
        assertEquals(0x351D873B, tint())
        block.performLongClick()
        // A second quote on the same block in Cian, with no note.
        tap("Cian"); tap("Guardar")
        // The book is left and reopened so the tint below comes from saved quotes, not the open
        // session.
        activity.onBackPressed(); tap("Uno")
        waitFor { shown("Sigue el uno.") }
        // After reopening, the block shows the later Cian quote's 0x353CCCE5.
        assertEquals(0x353CCCE5, tint())
        activity.onBackPressed()
        // The count 2 shows both quotes were kept. Filtering by Verde shows the first one, in «»
        // with its note.
        tap("Citas, notas... (2)"); tap("Verde")
        assertTrue(shown("«Sigue el uno.»") && shown("buena frase"))
    }

    @Test fun searchJumpsToTheHitOrSaysNoResults() {
        tap("Buscar en el libro")
        val field = findViews("").filterIsInstance<EditText>().single()
        // A query with no match must say so.
        field.setText("ausente"); tap("BUSCAR")
        assertTrue(shown("Sin resultados"))
        // The upper-case query must still find the lower-case "faro". Tapping the hit jumps to
        // chapter two.
        field.setText("FARO"); tap("BUSCAR"); tap("Segundo capítulo con faro")
        waitFor { !shown("Primer capítulo.") && shown("Segundo capítulo con faro.") }
    }

    @Test fun readAloudChainsBlocksUntilStoppedOrTheEnd() {
        val play = findViews("Leer en voz alta").single()
        play.performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The first click speaks the first block, the "Uno" heading.
        assertEquals(listOf("Uno"), tts.spokenTextList)
        play.performClick()
        // Runs any queued main-looper work so a wrongly chained next block would show up in the
        // list.
        findViews("")
        // The second click stops speech, so nothing is added after "Uno".
        assertEquals(listOf("Uno"), tts.spokenTextList)
        // After stopping, the button shows the play label again.
        assertTrue(tts.isStopped && findViews("Leer en voz alta").isNotEmpty())
        tap("Leer en voz alta")
        // Restarting begins from the top, so "Uno" appears twice. Reading then chains through
        // every block of both chapters to the end.
        assertEquals(listOf("Uno", "Uno", "Primer capítulo.", "Sigue el uno.", "Dos", "Segundo capítulo con faro."), tts.spokenTextList)
        // At the end the reader shows chapter two and the button is back to play.
        assertTrue(shown("Segundo capítulo con faro.") && findViews("Leer en voz alta").isNotEmpty())
    }

    @Test fun fontSizePlusIsSavedAndShownLarger() {
        val before = findText("Primer capítulo.").single().textSize
        tap("Ajustes de lectura")
        (findText("Tamaño de letra: 19 sp").single().parent as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }
        // The new size is saved at once, without leaving the settings.
        assertEquals(20f, ReaderPrefs.load(app).fontSizeSp)
        assertTrue(findText("Primer capítulo.").single().textSize > before)
        // The label no longer shows the old 19 sp.
        assertFalse(shown("Tamaño de letra: 19 sp"))
    }
}
