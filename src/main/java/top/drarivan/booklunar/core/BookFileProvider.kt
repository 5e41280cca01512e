/*
 * Serves files from the app's cache and files directories to other apps, read-only, under one
 * fixed authority. getUriForCacheFile and getUriForAppFile build a content URI whose first segment
 * names the directory and whose remaining segments form the relative path. query, getType and
 * openFile turn that URI back into a File through resolveFile. Both directions compare canonical
 * paths, so only files strictly inside a root are served.
 */
package top.drarivan.booklunar.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 固定 authority でアプリ内ファイルを公開する ContentProvider。
 *
 * パス対応:
 *   - cacheDir/xxx  → content://top.drarivan.booklunar.fileprovider/cache/xxx
 *   - filesDir/xxx   → content://top.drarivan.booklunar.fileprovider/files/xxx
 */
class BookFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // A URI that does not resolve to a regular file inside its root is reported as not found.
        val file = resolveFile(uri) ?: throw FileNotFoundException("Not found: $uri")

        // A null or empty projection falls back to display name and size; any other requested
        // columns are silently dropped, so the cursor may end up with no columns.
        val cols = projection?.takeIf { it.isNotEmpty() }
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val names = mutableListOf<String>()
        val values = mutableListOf<Any>()

        for (col in cols) {
            when (col) {
                OpenableColumns.DISPLAY_NAME -> {
                    names += col; values += file.name
                }
                OpenableColumns.SIZE -> {
                    names += col; values += file.length()
                }
            }
        }

        // Exactly one row; values line up with names because both lists grow in the same loop.
        return MatrixCursor(names.toTypedArray(), 1).apply {
            addRow(values.toTypedArray())
        }
    }

    override fun getType(uri: Uri): String? {
        val file = resolveFile(uri)
        // An unresolvable URI gives a null extension and falls into the octet-stream branch, so a
        // type is always returned.
        return when (file?.extension?.lowercase()) {
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "pdf" -> "application/pdf"
            "epub" -> "application/epub+zip"
            "txt" -> "text/plain"
            "md" -> "text/plain"
            "json" -> "application/json"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    /**
     * The requested mode is ignored; the descriptor is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = resolveFile(uri) ?: throw FileNotFoundException("Not accessible: $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * URI から実ファイルを解決する。
     *
     * pathSegs.first : bucket ("cache" or "files")
     * pathSegs.drop(1): 相対パス
     *
     * canonical path によるパストラバーサル防止をする。
     */
    private fun resolveFile(uri: Uri): File? {
        val ctx = context ?: return null
        val pathSegs = uri.pathSegments
        // At least a bucket and one name are required, so a URI ending at /cache resolves to
        // nothing.
        if (pathSegs.size < 2) return null

        val (bucket, rest) = pathSegs.first() to pathSegs.drop(1)
        val base = when (bucket) {
            "cache" -> ctx.cacheDir
            "files" -> ctx.filesDir
            else -> return null
        }
        // For cache/books/a.pdf, the segments [cache, books, a.pdf] give cacheDir with relative
        // path books/a.pdf.
        val relativePath = rest.joinToString(File.separator)
        val target = File(base, relativePath)

        // Path traversal guard
        val canonicalBase = runCatching { base.canonicalPath }.getOrNull() ?: return null
        val canonicalTarget = runCatching { target.canonicalPath }.getOrNull() ?: return null
        // Appending the separator rejects the base itself and sibling directories sharing its
        // prefix, such as cache2. Canonical paths resolve .. and symbolic links before the check.
        if (!canonicalTarget.startsWith(canonicalBase + File.separator)) return null

        // Directories and missing files give null.
        return target.takeIf { it.isFile }
    }

    companion object {
        const val AUTHORITY = "top.drarivan.booklunar.fileprovider"

        /** File から固定 authority の content:// URI を生成する。 */
        fun getUriForCacheFile(context: Context, file: File): Uri {
            return buildUri("cache", context.cacheDir, file)
        }

        fun getUriForAppFile(context: Context, file: File): Uri {
            return buildUri("files", context.filesDir, file)
        }

        private fun buildUri(bucket: String, root: File, file: File): Uri {
            val rootPath = root.canonicalPath
            val filePath = file.canonicalPath
            // Fails with IllegalArgumentException for files not strictly under the root.
            require(filePath.startsWith(rootPath + File.separator)) {
                "File outside $bucket"
            }
            // Skips the root plus one separator: root /data/cache and file /data/cache/books/a.pdf
            // give books/a.pdf.
            val relativePath = filePath.substring(rootPath.length + 1)
            val builder = Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(bucket)
            // Each directory level becomes its own path segment, matching how resolveFile rejoins
            // pathSegments.
            relativePath.split(File.separatorChar)
                .filter { it.isNotEmpty() }
                .forEach { builder.appendPath(it) }
            return builder.build()
        }
    }
}
