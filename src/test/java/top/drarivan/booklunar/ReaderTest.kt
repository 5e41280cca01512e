/*
 * The reader's jobs, each from MainActivity as the launcher starts it, on books the test writes.
 */
package top.drarivan.booklunar

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.domain.model.ReaderPrefs
import top.drarivan.booklunar.domain.model.ReaderTheme
import top.drarivan.booklunar.ui.BookReaderView

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * Books indexed through this instance are expected to appear in the library list of the
     * activity that launch() starts.
     */
    private val db = LibraryDatabase(app)
    /**
     * Two markdown chapters, "Uno" and "Dos", each with one paragraph, so a page turn shows the
     * other chapter whole.
     */
    private val twoChapters = "# Uno\n\nPrimer capítulo.\n\n# Dos\n\nSegundo capítulo."
    /**
     * Only shown views count, so text from a hidden chapter reads as absent.
     */
    private fun shown(text: String) = findText(text).isNotEmpty()
    private fun book(name: String, text: String) = db.indexFile(bookFile(name, text))!!
    /**
     * single() fails the test if the window holds none or more than one view of type T.
     */
    private inline fun <reified T : View> MainActivity.view() = window.decorView.allViews().filterIsInstance<T>().single()

    /** Launches the app and opens [title] from the library list. */
    private fun open(title: String, firstText: String? = null): MainActivity {
        val activity = launch()
        tap(title)
        // Chapters load off the main thread and are posted back, so the helper waits instead of
        // asserting at once.
        if (firstText != null) waitFor { shown(firstText) }
        return activity
    }

    /**
     * Each pair is (ms after t0, x) at a fixed y. The first point is DOWN, the last is UP and any
     * between are MOVE. Two points at the same x, 50 ms apart, read as a tap.
     */
    private fun touch(v: View, vararg points: Pair<Long, Float>, y: Float = 100f) {
        val t0 = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (t, x) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + t, action, x, y, 0))
        }
        // The empty query matches every view and is used here only to run the main-looper work the
        // gesture posted.
        findViews("")
    }

    @Test fun opensTextInThePrefsFontSizeAndThemeColours() {
        // Saved before launch, so the reader picks these prefs up when it opens.
        ReaderPrefs(fontSizeSp = 24f, readerTheme = ReaderTheme.SEPIA).save(app)
        book("cuento.md", twoChapters)
        val activity = open("Uno", "Primer capítulo.")
        val block = findText("Primer capítulo.").single()
        // textSize is in pixels. Dividing by scaledDensity brings it back to sp, so 24f must come
        // back within 0.01.
        assertEquals(24f, block.textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(ReaderTheme.SEPIA.textPrimary, block.currentTextColor)
        // The sepia page colour is expected on the background of the first child of the content
        // frame.
        assertEquals(ReaderTheme.SEPIA.pageBg, ((block.rootView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0).background as ColorDrawable).color)
        // A nonzero height shows the reader's ScrollView was laid out.
        assertTrue(activity.view<ScrollView>().height > 0)
    }

    @Test fun tapsAndVolumeKeysCrossChapterEnds() {
        book("pasos.md", twoChapters)
        val activity = open("Uno", "Primer capítulo.")
        val page = activity.view<ScrollView>()
        // A tap at 90% of the width turns forward across the chapter end into "Dos".
        touch(page, 0L to page.width * 0.9f, 50L to page.width * 0.9f)
        waitFor { shown("Segundo capítulo.") && !shown("Primer capítulo.") }
        // A tap at 10% of the width turns back into "Uno".
        touch(page, 0L to page.width * 0.1f, 50L to page.width * 0.1f)
        waitFor { shown("Primer capítulo.") }
        // VOLUME_UP is expected to turn forward.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        waitFor { shown("Segundo capítulo.") }
        // Saved while the reader is open. The book is then left and reopened so the reader starts
        // again with volume turns off.
        ReaderPrefs(volumeKeyTurn = false).save(app)
        activity.onBackPressed()
        // The continue-reading entry reopens at chapter two, where reading stopped.
        tap("Seguir leyendo: Uno")
        waitFor { shown("Segundo capítulo.") }
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Asserted without waitFor: with volumeKeyTurn off the key must change nothing.
        assertTrue(shown("Segundo capítulo.") && !shown("Primer capítulo."))
    }

    @Test fun leavesAndReopensAtTheSavedPosition() {
        // verticalScroll is turned off for this test.
        ReaderPrefs(verticalScroll = false).save(app)
        // Sixty numbered paragraphs, so one page turn moves past the first block.
        val long = book("largo.txt", (1..60).joinToString("\n\n") { "Párrafo número $it con algo de texto para llenar la pantalla." })
        // The trailing space keeps "Párrafo número 1 " from also matching 10 to 19.
        val activity = open("largo", "Párrafo número 1 ")
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        tap("Volver")
        // Leaving with "Volver" must have written the position, so it is read back from the
        // database.
        val saved = db.getBookById(long.id)!!
        // Progress must lie strictly between 0 and 1: the reader moved but did not reach the end.
        assertTrue(saved.currentBlock > 0 && saved.progress > 0f && saved.progress < 1f)
        tap("Seguir leyendo: largo")
        waitFor { activity.view<ScrollView>().scrollY > 0 }
        // Blocks count from 0 and paragraphs from 1. If currentBlock is 5, "Párrafo número 6 "
        // must be shown.
        assertTrue(shown("Párrafo número ${saved.currentBlock + 1} "))
    }

    @Test fun reachingTheEndMarksTheBookRead() {
        // orientationLock 1 is expected to request portrait.
        ReaderPrefs(orientationLock = 1).save(app)
        book("corto.md", "# Corto\n\nFin.")
        val activity = open("Corto", "Fin.")
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // The one-line book is finished on opening, so "100%" shows. The keep-screen-on flag is
        // set while reading.
        assertTrue(shown("100%") && activity.window.attributes.flags and keepOn != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.onBackPressed()
        // Leaving the reader must clear the keep-on flag and drop the portrait request.
        assertTrue(activity.window.attributes.flags and keepOn == 0 && activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // The read tab's count of 1 shows that reaching the end marked the book read.
        tap("Leídos (1)")
        assertTrue(shown("Corto"))
    }

    @Test fun cbzOpensInZoomPageViewFlingsAndZooms() {
        // Encodes a 20×30 PNG of one solid colour, so any pixel identifies the page.
        fun png(color: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val cbz = db.indexFile(zipFile("comic.cbz", mapOf("a.png" to png(Color.RED), "b.png" to png(Color.BLUE))))!!
        val activity = open("comic")
        val page = activity.view<BookReaderView.ZoomPageView>()
        assertEquals(Color.RED, page.bitmap!!.getPixel(5, 5))
        // A fast leftward swipe from x 250 to 50 in 30 ms must fling to the next page.
        touch(page, 0L to 250f, 10L to 200f, 20L to 120f, 30L to 50f)
        assertEquals(Color.BLUE, page.bitmap!!.getPixel(5, 5))
        // The fling also saves page 1 as the current page.
        assertEquals(1, db.getBookById(cbz.id)!!.currentPage)
        // Two 40 ms taps at the same point, the second starting 100 ms after its own t0. Together
        // they are expected to read as a double tap that zooms to 2.15.
        touch(page, 0L to 150f, 40L to 150f)
        touch(page, 100L to 150f, 140L to 150f)
        assertEquals(2.15f, page.scaleFactor)
    }

    @Test fun pdfIsIndexedWithItsPagesAndCoverAndShowsItsPage() {
        val file = File(app.filesDir, "informe.pdf")
        // Builds a three-page PDF with PDFBox. PDPage() defaults to a 612×792-point Letter page,
        // so the rectangle covers the whole first page.
        PDDocument().use { doc ->
            repeat(3) { doc.addPage(PDPage()) }
            PDPageContentStream(doc, doc.getPage(0)).use { it.setNonStrokingColor(0f, 0f, 0f); it.addRect(0f, 0f, 612f, 792f); it.fill() }
            doc.save(file)
        }
        val pdf = db.indexFile(file)!!
        assertEquals(3, pdf.pageCount)
        // The cover is rendered from the PDF, and more than 100 bytes rules out an empty or stub
        // file.
        assertTrue(File(pdf.coverPath).length() > 100)
        val activity = open("informe")
        val bitmap = activity.view<BookReaderView.ZoomPageView>().bitmap!!
        // The centre pixel of the shown first page must be the black fill.
        assertEquals(Color.BLACK, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }
}
