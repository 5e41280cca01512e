/*
 * Stand-in for the host's PDF renderer: Robolectric has no working android.graphics.pdf
 * PdfRenderer, so these shadows (registered in src/test/resources/robolectric.properties) hand
 * the work to Apache PDFBox: the page count, each page's size in points, and rendering a page
 * into an android.graphics.Bitmap. Used by the tests and the start command only.
 */
package top.drarivan.booklunar.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    internal var document: PDDocument? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it, as with the platform renderer.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document?.numberOfPages ?: throw IllegalStateException("Documento cerrado")

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until getPageCount()) { "Página $index fuera del documento" }
        return PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(real, index)
    }

    @Implementation
    protected fun close() {
        document?.close()
        document = null
    }

    @Implementation
    protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document!!
        this.index = index
    }

    private val box get() = document.getPage(index).cropBox

    @Implementation protected fun getIndex(): Int = index
    @Implementation protected fun getWidth(): Int = box.width.toInt()
    @Implementation protected fun getHeight(): Int = box.height.toInt()

    /** Renders the whole page scaled to the bitmap's size; transparent page areas keep the bitmap's pixels. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val image = PDFRenderer(document).renderImage(index, w / box.width, ImageType.ARGB)
        val cw = minOf(w, image.width)
        val ch = minOf(h, image.height)
        val src = image.getRGB(0, 0, cw, ch, null, 0, cw)
        val dst = IntArray(cw * ch).also { destination.getPixels(it, 0, cw, 0, 0, cw, ch) }
        for (i in src.indices) if (src[i] ushr 24 != 0) dst[i] = src[i]
        destination.setPixels(dst, 0, cw, 0, 0, cw, ch)
    }

    @Implementation protected fun close() {}
    @Implementation protected fun finalize() {}
}
