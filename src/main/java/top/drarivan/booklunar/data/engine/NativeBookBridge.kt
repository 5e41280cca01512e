/*
 * Wraps a native library in a singleton that tries to load it once, and falls back to defaults
 * when the library is missing or a call fails. Each public method checks the loaded flag first. It
 * then passes paths and queries as UTF-8 byte arrays to an external function, decodes the returned
 * bytes into a string and parses the JSON into domain models. runCatching swallows any exception
 * from the native call or from parsing, and the method returns an empty list, null, zero or
 * metadata built from the file name instead. PDF covers and page counts come from Android's
 * PdfRenderer rather than the native library.
 */
package top.drarivan.booklunar.data.engine

import java.io.File
import org.json.JSONObject
import top.drarivan.booklunar.domain.model.BookChapter
import top.drarivan.booklunar.domain.model.BookMeta
import top.drarivan.booklunar.domain.model.ParsedBook
import top.drarivan.booklunar.domain.model.SearchHit
import top.drarivan.booklunar.domain.model.TextBlock

/**
 * Puente JNI con el núcleo Rust.
 */
object NativeBookBridge {
    /**
     * Written only by the initializer below and read by every native-backed method first, so
     * external functions are never called when the library failed to load.
     */
    @Volatile
    private var loaded = false

    init {
        loaded =
            try {
                // Catching Throwable covers UnsatisfiedLinkError, so a missing library leaves
                // loaded false instead of failing initialization of the object.
                System.loadLibrary("booklunar_core")
                true
            } catch (_: Throwable) {
                false
            }
    }

    val isNativeLoaded: Boolean get() = loaded

    fun engineInfo(): String {
        if (!loaded) return "BookLunar Fallback (native lib unavailable)"
        // If the native call throws or returns null, the fixed version string is returned instead.
        return runCatching { String(nativeEngineInfo()) }.getOrNull() ?: "BookLunar Rust 1.0"
    }

    fun inspectMeta(path: String): BookMeta {
        val fallbackTitle =
            File(path).nameWithoutExtension.replace('_', ' ').ifBlank { "Documento" }
        val fallbackFormat = File(path).extension.uppercase().ifBlank { "TXT" }
        if (!loaded) {
            return BookMeta(
                title = fallbackTitle,
                author = "",
                series = "",
                language = "",
                format = fallbackFormat,
                pageEst = 1,
                chapterCount = 1,
                hasCover = false,
                fingerprint = path.hashCode().toString(16),
            )
        }
        // A failed native call yields the same positional fallback as a JSON parse failure, with
        // an empty fingerprint. Only the no-library branch hashes the path.
        val raw = runCatching { nativeInspectMeta(path.toByteArray()) }.getOrNull() ?: return BookMeta(
                fallbackTitle,
                "",
                "",
                "",
                fallbackFormat,
                1,
                1,
                false,
            "",
        )
        val json = String(raw)
        // optString uses its default only for an absent key, so ifBlank also replaces an empty
        // string. Page and chapter counts are clamped, so a reported 0 becomes 1.
        return runCatching {
            val obj = JSONObject(json)
            BookMeta(
                title = obj.optString("title", fallbackTitle).ifBlank { fallbackTitle },
                author = obj.optString("author", ""),
                series = obj.optString("series", ""),
                language = obj.optString("language", ""),
                format = obj.optString("format", fallbackFormat).ifBlank { fallbackFormat },
                pageEst = obj.optInt("pageEst", 1).coerceAtLeast(1),
                chapterCount = obj.optInt("chapterCount", 1).coerceAtLeast(1),
                hasCover = obj.optBoolean("hasCover", false),
                fingerprint = obj.optString("fingerprint", ""),
            )
        }.getOrElse {
            BookMeta(
                fallbackTitle,
                "",
                "",
                "",
                fallbackFormat,
                1,
                1,
                false,
                "",
            )
        }
    }

    fun extractCoverBytes(path: String): ByteArray? {
        if (!loaded) return null
        return runCatching { nativeExtractCover(path.toByteArray()) }.getOrNull()
    }

    fun loadChapters(path: String): ParsedBook {
        if (!loaded) return ParsedBook(emptyList())
        val raw = runCatching { nativeLoadChapters(path.toByteArray()) }.getOrNull() ?: return ParsedBook(emptyList())
        val json = String(raw)
        return runCatching {
            val root = JSONObject(json)
            // This return exits loadChapters directly, because runCatching takes an inline lambda.
            val arr = root.optJSONArray("chapters") ?: return ParsedBook(emptyList())
            val list = ArrayList<BookChapter>(arr.length())
            for (i in 0 until arr.length()) {
                val co = arr.optJSONObject(i) ?: continue
                // The default title is 1-based and counts skipped non-object entries, so the
                // element at index 2 becomes "Capítulo 3".
                val t = co.optString("title", "Capítulo ${i + 1}")
                val blocksArr = co.optJSONArray("blocks")
                val blocks = ArrayList<TextBlock>(blocksArr?.length() ?: 0)
                if (blocksArr != null) {
                    for (j in 0 until blocksArr.length()) {
                        val bo = blocksArr.optJSONObject(j) ?: continue
                        // Blocks whose trimmed text is empty are dropped, and the kind defaults to
                        // "p". Chapters left with no blocks are omitted, so result indices can
                        // differ from JSON indices.
                        val text = bo.optString("t", "").trim()
                        if (text.isNotEmpty()) {
                            blocks.add(TextBlock(bo.optString("k", "p"), text))
                        }
                    }
                }
                if (blocks.isNotEmpty()) {
                    list.add(BookChapter(t, blocks))
                }
            }
            ParsedBook(list)
        }.getOrElse { ParsedBook(emptyList()) }
    }

    fun searchText(path: String, query: String): List<SearchHit> {
        // A blank query returns without calling the native search.
        if (!loaded || query.isBlank()) return emptyList()
        val raw = runCatching {
            nativeSearchText(path.toByteArray(), query.toByteArray())
        }.getOrNull() ?: return emptyList()
        val json = String(raw)
        return runCatching {
            val root = JSONObject(json)
            val arr = root.optJSONArray("hits") ?: return emptyList()
            val out = ArrayList<SearchHit>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    SearchHit(
                        o.optInt("c", 0),
                        o.optInt("b", 0),
                        o.optString("ch", ""),
                        o.optString("s", ""),
                    ),
                )
            }
            out
        }.getOrElse { emptyList() }
    }

    fun cbzPageCount(path: String): Int {
        if (!loaded) return 0
        return runCatching { nativeCbzPageCount(path.toByteArray()) }.getOrDefault(0)
    }

    fun extractCbzPage(path: String, pageIdx: Int): ByteArray? {
        // Negative indices are rejected here. Anything past the last page is left to the native
        // side, whose failure becomes null.
        if (!loaded || pageIdx < 0) return null
        return runCatching { nativeExtractCbzPage(path.toByteArray(), pageIdx) }.getOrNull()
    }

    /** Renderiza la primera página como portada JPEG (si aún no existe) vía Android PdfRenderer y devuelve el número de páginas; 1 si falla. */
    fun extractPdfCoverAndPages(pdfFile: File, outCoverFile: File): Int {
        var pfd: android.os.ParcelFileDescriptor? = null
        var pr: android.graphics.pdf.PdfRenderer? = null
        return try {
            pfd = android.os.ParcelFileDescriptor.open(pdfFile, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
            pr = android.graphics.pdf.PdfRenderer(pfd)
            // Because of the clamp, n > 0 always holds below, and even an empty document reports
            // one page.
            val n = pr.pageCount.coerceAtLeast(1)
            // An existing cover file is reused, so only the page count is read in that case.
            if (!outCoverFile.isFile && n > 0) {
                pr.openPage(0).use { page ->
                    val w = 240
                    // Width is fixed at 240 and height follows the aspect ratio, clamped to
                    // 200..400. A 612×792 page gives 240 × 1.294 ≈ 310, and a 100×1000 page gives
                    // 2400, which is clamped to 400.
                    val h: Int = (w * (page.height / page.width.toFloat().coerceAtLeast(1f)))
                        .toInt()
                        .coerceIn(200, 400)
                    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bmp)
                    // JPEG has no alpha channel, so the page is drawn over white and transparent
                    // areas do not turn black.
                    canvas.drawColor(android.graphics.Color.WHITE)
                    page.render(bmp, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    outCoverFile.parentFile?.mkdirs()
                    java.io.FileOutputStream(outCoverFile).use { fos ->
                        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, fos)
                    }
                    bmp.recycle()
                }
            }
            n
        } catch (_: Throwable) {
            // Any failure, including one while writing the cover after the count was read, reports
            // a single page.
            1
        } finally {
            // The renderer closes before its descriptor. Each close is wrapped separately so that
            // one failing still lets the other run.
            runCatching { pr?.close() }
            runCatching { pfd?.close() }
        }
    }

    /**
     * These external functions bind to the library loaded above. The text calls return bytes that
     * the methods above decode as JSON, while the cover and CBZ page bytes are handed to callers
     * unchanged.
     */
    @JvmStatic private external fun nativeEngineInfo(): ByteArray

    @JvmStatic private external fun nativeInspectMeta(pathUtf8: ByteArray): ByteArray

    @JvmStatic private external fun nativeLoadChapters(pathUtf8: ByteArray): ByteArray

    @JvmStatic private external fun nativeExtractCover(pathUtf8: ByteArray): ByteArray

    @JvmStatic private external fun nativeSearchText(pathUtf8: ByteArray, queryUtf8: ByteArray): ByteArray

    @JvmStatic private external fun nativeCbzPageCount(pathUtf8: ByteArray): Int

    @JvmStatic private external fun nativeExtractCbzPage(
        pathUtf8: ByteArray,
        pageIdx: Int,
    ): ByteArray
}
