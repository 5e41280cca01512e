/*
 * Shared test helpers: the app context, book files written on the fly (plain text, zip-based
 * EPUB and CBZ), and finding views on screen by their text.
 */
package top.drarivan.booklunar

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

val app: Application get() = RuntimeEnvironment.getApplication()

fun bookFile(name: String, text: String, dir: File = app.filesDir): File =
    File(dir, name).apply { parentFile?.mkdirs(); writeText(text) }

fun zipFile(name: String, entries: Map<String, ByteArray>, dir: File = app.filesDir): File {
    val file = File(dir, name)
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (path, bytes) -> zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
    }
    return file
}

/** A two-chapter EPUB whose spine lists ch2.xhtml before ch1.xhtml, with a cover image. */
fun epubFile(name: String = "libro.epub", cover: ByteArray = ByteArray(300) { it.toByte() }): File = zipFile(name, mapOf(
    "mimetype" to "application/epub+zip".toByteArray(),
    "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""".toByteArray(),
    "OEBPS/content.opf" to """<package><metadata><dc:title>Luna &amp; Sol</dc:title><dc:creator>Ana Pérez</dc:creator>
        <dc:language>es</dc:language><meta name="cover" content="img"/></metadata>
        <manifest><item id="c1" href="ch1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="ch2.xhtml" media-type="application/xhtml+xml"/>
        <item id="img" href="images/portada.jpg" media-type="image/jpeg"/></manifest>
        <spine><itemref idref="c2"/><itemref idref="c1"/></spine></package>""".toByteArray(),
    "OEBPS/ch1.xhtml" to "<html><body><h1>Segundo</h1><p>Texto del faro &lt;viejo&gt;.</p></body></html>".toByteArray(),
    "OEBPS/ch2.xhtml" to "<html><body><h2>Primero</h2><p>Había una vez&#33;</p><p>Otra línea.</p></body></html>".toByteArray(),
    "OEBPS/images/portada.jpg" to cover,
), )

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/** Runs pending main-looper work, then the shown views (activity and dialogs) whose text or description contains [text]. */
fun findViews(text: String): List<View> {
    ShadowLooper.idleMainLooper()
    val windows = android.view.WindowManagerGlobal.getInstance()
    return windows.viewRootNames.mapNotNull { windows.getRootView(it) }.flatMap { it.allViews() }
        .filter { it.isShown && ((it as? TextView)?.text ?: it.contentDescription ?: "").toString().contains(text) }
}

fun findText(text: String): List<TextView> = findViews(text).filterIsInstance<TextView>()

/** Clicks the last shown view matching [text], or its nearest ancestor that takes clicks. */
fun tap(text: String) {
    var v: View? = findViews(text).last()
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    check(v?.performClick() == true) { "no click on $text" }
    ShadowLooper.idleMainLooper()
}

/** Idles the main looper until [cond] holds, for work that background threads post back. */
fun waitFor(cond: () -> Boolean) {
    repeat(300) { ShadowLooper.idleMainLooper(); if (cond()) return; Thread.sleep(20) }
    throw AssertionError("condition not reached")
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
