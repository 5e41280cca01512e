/*
 * Keeps the reading library in one SQLite database with tables for books, bookmarks, quotes,
 * collections and the links between books and collections, plus two private folders for cached
 * cover images and imported copies. Files reach the library through indexFile, either one at a
 * time from importFromUri or in bulk from scanDeviceStorage, and NativeBookBridge supplies
 * metadata, page counts and cover bytes. The reader writes position and flags back with the update
 * methods. The library screens read lists and counts through queryBooks, getSectionCounts and the
 * grouping queries. The section filters in queryBooks and getSectionCounts repeat the same SQL
 * conditions, so a change to one must be made in the other.
 */
package top.drarivan.booklunar.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.booklunar.data.engine.NativeBookBridge
import top.drarivan.booklunar.domain.model.BookItem
import top.drarivan.booklunar.domain.model.BookmarkItem
import top.drarivan.booklunar.domain.model.CollectionItem
import top.drarivan.booklunar.domain.model.LibrarySection
import top.drarivan.booklunar.domain.model.QuoteItem
import top.drarivan.booklunar.domain.model.SortMode
import java.io.File
import java.io.FileOutputStream

/**
 * The helper opens a single database file at schema version 1, so onCreate runs only when that
 * file does not yet exist.
 */
class LibraryDatabase(private val context: Context) :
    SQLiteOpenHelper(context, "booklunar_library.db", null, 1) {

    /**
     * Both folders are created when the helper is constructed, so later writes into them can
     * assume the directory exists; mkdirs simply returns false when it is already there.
     */
    val coversDir = File(context.filesDir, "covers").apply { mkdirs() }
    val importsDir = File(context.filesDir, "imports").apply { mkdirs() }

    companion object {
        /**
         * Extensions are listed in lower case, and every caller lowercases the file extension
         * before testing membership.
         */
        val SUPPORTED_EXTENSIONS = setOf(
            "epub", "pdf", "fb2", "docx", "mobi", "prc", "azw", "azw3", "rtf", "txt", "md", "cbz"
        )
    }

    /**
     * No foreign keys are declared, so deleteBookPermanently and deleteCollection remove the
     * dependent bookmark, quote and link rows themselves before deleting the parent row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE books (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                path TEXT UNIQUE NOT NULL,
                title TEXT NOT NULL,
                author TEXT NOT NULL DEFAULT '',
                series TEXT NOT NULL DEFAULT '',
                language TEXT NOT NULL DEFAULT '',
                format TEXT NOT NULL DEFAULT 'TXT',
                file_size INTEGER NOT NULL DEFAULT 0,
                cover_path TEXT NOT NULL DEFAULT '',
                fingerprint TEXT NOT NULL DEFAULT '',
                page_count INTEGER NOT NULL DEFAULT 1,
                current_chapter INTEGER NOT NULL DEFAULT 0,
                current_block INTEGER NOT NULL DEFAULT 0,
                current_page INTEGER NOT NULL DEFAULT 0,
                progress REAL NOT NULL DEFAULT 0.0,
                is_favorite INTEGER NOT NULL DEFAULT 0,
                is_to_read INTEGER NOT NULL DEFAULT 0,
                is_have_read INTEGER NOT NULL DEFAULT 0,
                is_in_trash INTEGER NOT NULL DEFAULT 0,
                last_read_ms INTEGER NOT NULL DEFAULT 0,
                added_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // Bookmarks record a position as chapter, block and page indexes, so they can be sorted in
        // reading order and matched approximately by toggleBookmark.
        db.execSQL(
            """
            CREATE TABLE bookmarks (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                book_id INTEGER NOT NULL,
                chapter_index INTEGER NOT NULL DEFAULT 0,
                block_index INTEGER NOT NULL DEFAULT 0,
                page_index INTEGER NOT NULL DEFAULT 0,
                label TEXT NOT NULL DEFAULT '',
                excerpt TEXT NOT NULL DEFAULT '',
                created_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // color_id defaults to 'yellow' when an insert leaves it out, although addQuote always
        // supplies a value.
        db.execSQL(
            """
            CREATE TABLE quotes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                book_id INTEGER NOT NULL,
                chapter_index INTEGER NOT NULL DEFAULT 0,
                block_index INTEGER NOT NULL DEFAULT 0,
                page_index INTEGER NOT NULL DEFAULT 0,
                text TEXT NOT NULL,
                note TEXT NOT NULL DEFAULT '',
                color_id TEXT NOT NULL DEFAULT 'yellow',
                created_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE collections (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT UNIQUE NOT NULL,
                created_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // The composite primary key allows each book to appear at most once per collection;
        // setBookInCollection depends on this to ignore a repeated add.
        db.execSQL(
            """
            CREATE TABLE book_collections (
                book_id INTEGER NOT NULL,
                collection_id INTEGER NOT NULL,
                PRIMARY KEY (book_id, collection_id)
            )
            """.trimIndent()
        )

        // This index matches the descending last_read_ms ordering used by getLastReadBook and by
        // the RECENT_READ sort.
        db.execSQL("CREATE INDEX idx_books_last_read ON books(last_read_ms DESC)")
        db.execSQL("CREATE INDEX idx_bookmarks_book ON bookmarks(book_id)")
        db.execSQL("CREATE INDEX idx_quotes_book ON quotes(book_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // ==================== QUERIES ====================

    fun getBookById(id: Long): BookItem? {
        // readBook looks up columns by name, so SELECT * is enough here. Any missing id gives null
        // instead of throwing.
        readableDatabase.rawQuery("SELECT * FROM books WHERE id = ?", arrayOf(id.toString()))
            .use { cursor -> return if (cursor.moveToFirst()) cursor.readBook() else null }
    }

    /**
     * The path must be given exactly as indexFile stored it, which is the canonical path when one
     * can be resolved, or the lookup misses.
     */
    fun getBookByPath(path: String): BookItem? {
        readableDatabase.rawQuery("SELECT * FROM books WHERE path = ?", arrayOf(path))
            .use { cursor -> return if (cursor.moveToFirst()) cursor.readBook() else null }
    }

    /**
     * last_read_ms > 0 leaves out books that were never opened, because updateReadingProgress is
     * the only place that sets that column.
     */
    fun getLastReadBook(): BookItem? {
        readableDatabase.rawQuery(
            "SELECT * FROM books WHERE is_in_trash = 0 AND last_read_ms > 0 ORDER BY last_read_ms DESC LIMIT 1",
            null
        ).use { cursor -> return if (cursor.moveToFirst()) cursor.readBook() else null }
    }

    /**
     * Every filter appends one SQL fragment to conditions and its values to args in the same order
     * as its placeholders. Example: FAVORITES with format "epub" and search " Tolkien " gives args
     * ["EPUB", "%tolkien%" ×4]. The collection filter is added last, and the JOIN has no
     * placeholders, so argument positions stay aligned.
     */
    fun queryBooks(
        section: LibrarySection,
        formatFilter: String? = null,
        searchQuery: String = "",
        sortMode: SortMode = SortMode.RECENT_READ,
        authorFilter: String? = null,
        seriesFilter: String? = null,
        collectionIdFilter: Long? = null,
        languageFilter: String? = null
    ): List<BookItem> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()

        // The trash condition is always present, so conditions is never empty and the WHERE clause
        // built below is always valid.
        if (section == LibrarySection.TRASH) {
            conditions += "b.is_in_trash = 1"
        } else {
            conditions += "b.is_in_trash = 0"
        }

        // Sections with no extra condition, such as BOOKS or AUTHORS, fall through to else and
        // return every book outside the trash.
        when (section) {
            LibrarySection.READING_NOW -> conditions += "b.last_read_ms > 0 AND b.is_have_read = 0"
            LibrarySection.FAVORITES -> conditions += "b.is_favorite = 1"
            LibrarySection.TO_READ -> conditions += "b.is_to_read = 1"
            LibrarySection.HAVE_READ -> conditions += "b.is_have_read = 1"
            // The path test is case-insensitive and requires the folder to sit between two
            // slashes, so a file stored directly as "downloads.epub" does not match.
            LibrarySection.DOWNLOADS -> conditions += "(LOWER(b.path) LIKE '%/download/%' OR LOWER(b.path) LIKE '%/downloads/%')"
            else -> {}
        }

        // Both sides are upper-cased, so a filter of "pdf" matches a stored "PDF".
        if (!formatFilter.isNullOrBlank()) {
            conditions += "UPPER(b.format) = ?"
            args += formatFilter.uppercase()
        }
        if (!authorFilter.isNullOrBlank()) {
            conditions += "b.author = ?"
            args += authorFilter
        }
        if (!seriesFilter.isNullOrBlank()) {
            conditions += "b.series = ?"
            args += seriesFilter
        }
        if (!languageFilter.isNullOrBlank()) {
            conditions += "b.language = ?"
            args += languageFilter
        }
        // One trimmed, lower-cased pattern is bound four times, once for each of title, author,
        // series and path, so a match in any of these columns keeps the row.
        if (searchQuery.isNotBlank()) {
            conditions += "(LOWER(b.title) LIKE ? OR LOWER(b.author) LIKE ? OR LOWER(b.series) LIKE ? OR LOWER(b.path) LIKE ?)"
            val like = "%${searchQuery.trim().lowercase()}%"
            repeat(4) { args += like }
        }

        // The inner join keeps only books linked to the chosen collection, and the primary key on
        // book_collections prevents duplicate rows.
        val joinClause = if (collectionIdFilter != null) {
            conditions += "bc.collection_id = ?"
            args += collectionIdFilter.toString()
            "INNER JOIN book_collections bc ON bc.book_id = b.id"
        } else ""

        // The when has no else branch, so adding a SortMode value requires a matching ORDER BY
        // clause here.
        val orderClause = when (sortMode) {
            SortMode.RECENT_READ -> "b.last_read_ms DESC, b.added_ms DESC"
            SortMode.RECENT_ADDED -> "b.added_ms DESC"
            SortMode.TITLE_ASC -> "LOWER(b.title) ASC"
            SortMode.AUTHOR_ASC -> "LOWER(b.author) ASC, LOWER(b.title) ASC"
            SortMode.FILE_SIZE_DESC -> "b.file_size DESC"
        }

        // Only fixed strings from this method are inserted into the SQL text; all values supplied
        // by the caller travel as bound args.
        val sql = "SELECT b.* FROM books b $joinClause WHERE ${conditions.joinToString(" AND ")} ORDER BY $orderClause"

        val result = mutableListOf<BookItem>()
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.readBook()
            }
        }
        return result
    }

    /**
     * Each count repeats the condition that queryBooks uses for the same section, so a badge
     * matches the length of the list it opens. The AUTHORS, SERIES and LANGUAGES counts leave out
     * empty values, in the same way getGroupedField does.
     */
    fun getSectionCounts(): Map<LibrarySection, Int> {
        return mapOf(
            LibrarySection.READING_NOW to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0 AND last_read_ms>0 AND is_have_read=0"),
            LibrarySection.BOOKS to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0"),
            LibrarySection.FAVORITES to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0 AND is_favorite=1"),
            LibrarySection.TO_READ to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0 AND is_to_read=1"),
            LibrarySection.HAVE_READ to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0 AND is_have_read=1"),
            LibrarySection.AUTHORS to countRows("SELECT COUNT(DISTINCT author) FROM books WHERE is_in_trash=0 AND author != ''"),
            LibrarySection.SERIES to countRows("SELECT COUNT(DISTINCT series) FROM books WHERE is_in_trash=0 AND series != ''"),
            LibrarySection.COLLECTIONS to countRows("SELECT COUNT(*) FROM collections"),
            LibrarySection.QUOTES to countRows("SELECT COUNT(*) FROM quotes"),
            LibrarySection.FORMATS to countRows("SELECT COUNT(DISTINCT format) FROM books WHERE is_in_trash=0"),
            LibrarySection.LANGUAGES to countRows("SELECT COUNT(DISTINCT language) FROM books WHERE is_in_trash=0 AND language != ''"),
            LibrarySection.DOWNLOADS to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=0 AND (LOWER(path) LIKE '%/download/%' OR LOWER(path) LIKE '%/downloads/%')"),
            LibrarySection.TRASH to countRows("SELECT COUNT(*) FROM books WHERE is_in_trash=1")
        )
    }

    /**
     * An empty result gives 0 instead of throwing, so getSectionCounts always returns a number for
     * every section.
     */
    private fun countRows(sql: String): Int {
        readableDatabase.rawQuery(sql, null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Rows are grouped by the upper-cased format and sorted by count, largest first, with ties
     * ordered by name, for example [("EPUB", 12), ("PDF", 12), ("TXT", 3)].
     */
    fun getAvailableFormats(): List<Pair<String, Int>> {
        val list = mutableListOf<Pair<String, Int>>()
        readableDatabase.rawQuery(
            "SELECT UPPER(format) AS fmt, COUNT(*) AS cnt FROM books WHERE is_in_trash = 0 GROUP BY UPPER(format) ORDER BY cnt DESC, fmt ASC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) list += cursor.getString(0) to cursor.getInt(1)
        }
        return list
    }

    /**
     * The column name cannot be bound as a parameter, so it is checked against a fixed set before
     * it is placed in the SQL text. Any other name returns an empty list.
     */
    fun getGroupedField(column: String): List<Pair<String, Int>> {
        val allowed = setOf("language", "author", "format", "series")
        if (column !in allowed) return emptyList()
        val list = mutableListOf<Pair<String, Int>>()
        readableDatabase.rawQuery(
            "SELECT $column, COUNT(*) AS cnt FROM books WHERE is_in_trash = 0 AND $column != '' GROUP BY $column ORDER BY LOWER($column) ASC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) list += cursor.getString(0) to cursor.getInt(1)
        }
        return list
    }

    // ==================== INDEXING ====================

    fun indexFile(file: File): BookItem? {
        // Directories, unreadable files and empty files are rejected before the extension test,
        // and every such rejection returns null.
        if (!file.isFile || !file.canRead() || file.length() <= 0L) return null
        val ext = file.extension.lowercase()
        if (ext !in SUPPORTED_EXTENSIONS) return null

        // Using the canonical path means the same file reached through different paths maps to one
        // row; absolutePath is the fallback when resolving fails.
        val path = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
        val existing = getBookByPath(path)

        // A file whose size is unchanged is treated as already indexed. It is not inspected again,
        // so reading position, flags and metadata edits are left untouched.
        if (existing != null && existing.fileSize == file.length()) {
            // Already indexed with same size — but backfill missing covers.
            if (existing.coverPath.isEmpty() || !File(existing.coverPath).isFile) {
                // When no fingerprint is stored, the path hash in hex names the cover file, so
                // repeated backfills for this path reuse the same cache entry.
                val cover = extractAndCacheCover(file, existing.format, existing.fingerprint.ifBlank { path.hashCode().toString(16) })
                if (cover.isNotEmpty()) {
                    val cv = ContentValues().apply { put("cover_path", cover) }
                    writableDatabase.update("books", cv, "id = ?", arrayOf(existing.id.toString()))
                    return existing.copy(coverPath = cover)
                }
            }
            return existing
        }

        val meta = NativeBookBridge.inspectMeta(path)
        // The fallback fingerprint combines the name hash with the length, for example
        // "-1432_52311". Renaming the file therefore changes the key and the name of its cover
        // file.
        val fingerprint = meta.fingerprint.ifBlank { "${file.name.hashCode()}_${file.length()}" }

        var coverPath: String
        var pageCount = meta.pageEst.coerceAtLeast(1)
        // Characters outside letters, digits, underscore and hyphen become "_", so a fingerprint
        // "ab:1/2" gives "cov_ab_1_2.jpg" and cannot step outside coversDir.
        val coverFileName = "cov_${fingerprint.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.jpg"
        val coverTarget = File(coversDir, coverFileName)

        // PDF rendering returns the real page count and writes the cover in the same call, so the
        // estimate from inspectMeta is replaced and the cover cache is skipped.
        if (meta.format.equals("PDF", ignoreCase = true)) {
            val realPages = NativeBookBridge.extractPdfCoverAndPages(file, coverTarget).coerceAtLeast(1)
            pageCount = realPages
            coverPath = if (coverTarget.isFile) coverTarget.absolutePath else ""
        } else {
            coverPath = extractAndCacheCover(file, meta.format, fingerprint)
        }

        // The ContentValues below hold no progress or flag columns, so re-indexing a changed file
        // keeps the user's reading state.
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("path", path)
            put("title", meta.title)
            put("author", meta.author)
            put("series", meta.series)
            put("language", meta.language)
            put("format", meta.format.uppercase())
            put("file_size", file.length())
            put("cover_path", coverPath)
            put("fingerprint", fingerprint)
            put("page_count", pageCount)
            // added_ms is set only on first insert, so the RECENT_ADDED sort keeps the original
            // import time.
            if (existing == null) put("added_ms", now)
        }

        return if (existing != null) {
            writableDatabase.update("books", cv, "id = ?", arrayOf(existing.id.toString()))
            getBookById(existing.id)
        } else {
            // With CONFLICT_IGNORE a row that already has this path returns -1 instead of
            // throwing. The lookup by path then returns that existing row.
            val id = writableDatabase.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
            if (id > 0) getBookById(id) else getBookByPath(path)
        }
    }

    /**
     * Covers are cached by fingerprint, so books with the same fingerprint share one image file,
     * and this method also serves the backfill case in indexFile.
     */
    private fun extractAndCacheCover(file: File, format: String, fingerprint: String): String {
        val coverFileName = "cov_${fingerprint.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.jpg"
        val coverTarget = File(coversDir, coverFileName)
        // A cached file of 100 bytes or less is treated as unusable and is extracted again.
        if (coverTarget.isFile && coverTarget.length() > 100) return coverTarget.absolutePath

        return if (format.equals("PDF", ignoreCase = true)) {
            NativeBookBridge.extractPdfCoverAndPages(file, coverTarget)
            if (coverTarget.isFile) coverTarget.absolutePath else ""
        } else {
            // Byte arrays of 100 bytes or less are discarded in the same way. A failed write is
            // swallowed, and the isFile check then decides whether a path or "" is returned.
            val bytes = NativeBookBridge.extractCoverBytes(file.absolutePath)
            if (bytes != null && bytes.size > 100) {
                runCatching { FileOutputStream(coverTarget).use { it.write(bytes) } }
                if (coverTarget.isFile) coverTarget.absolutePath else ""
            } else ""
        }
    }

    /**
     * File URIs are indexed where they are, with no copy. Any other URI, or a file URI that cannot
     * be read, is copied into importsDir first.
     */
    fun importFromUri(uri: Uri): BookItem? {
        if (uri.scheme == "file") {
            val file = File(uri.path ?: return null)
            if (file.isFile && file.canRead()) return indexFile(file)
        }
        // The default name is used only when the provider has no display name. Its .epub extension
        // decides whether indexFile accepts the copy.
        var name = "documento_${System.currentTimeMillis()}.epub"
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayName = cursor.getString(0)
                    if (!displayName.isNullOrBlank()) name = displayName
                }
            }
        }
        // Slashes and reserved filename characters are replaced so the name stays inside
        // importsDir. Two imports with the same display name write to the same target file.
        val targetFile = File(importsDir, name.replace(Regex("[/\\\\:*?\"<>|]"), "_"))
        // If openInputStream returns null no exception is raised, so the length check below is
        // what rejects the import.
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output -> input.copyTo(output, bufferSize = 32 * 1024) }
            }
        }
        if (copied.isFailure) return null
        // indexFile also checks the extension, so a copied file with an unsupported type is left
        // in importsDir but returns null.
        return if (targetFile.isFile && targetFile.length() > 0) indexFile(targetFile) else null
    }

    /**
     * Walks a set of storage roots, indexes every supported file it finds and reports the running
     * count and title through onProgress. It then removes rows whose files have disappeared, and
     * returns how many files were indexed.
     */
    fun scanDeviceStorage(onProgress: ((Int, String) -> Unit)? = null): Int {
        // The set keeps insertion order, so the named subfolders are walked at depth 0 before the
        // whole external root, and the import folder is walked last.
        val roots = mutableSetOf<File>()
        val external = Environment.getExternalStorageDirectory()
        if (external != null && external.isDirectory && external.canRead()) {
            listOf("Download", "Downloads", "Documents", "Books", "ReadEra", "MoonReader", "Kindle", "Telegram", "WhatsApp/Media/WhatsApp Documents")
                .map { File(external, it) }
                .filter { it.isDirectory && it.canRead() }
                .also { roots.addAll(it) }
            // The external root is walked too, so any subfolder already visited as its own root is
            // skipped there through visitedDirs.
            roots.add(external)
        }
        roots.add(importsDir)

        // Canonical directory paths are recorded so symbolic links and overlapping roots are not
        // walked twice.
        val visitedDirs = mutableSetOf<String>()
        var total = 0

        fun walk(dir: File, depth: Int) {
            // A root is depth 0, so at most seven directory levels are read below and including
            // each root.
            if (depth > 6) return
            val canonical = runCatching { dir.canonicalPath }.getOrElse { dir.absolutePath }
            if (!visitedDirs.add(canonical)) return
            val dirName = dir.name
            // The name-based skips apply only below a root, so a root is never skipped because of
            // its own name.
            if (depth > 0 && (
                    dirName.startsWith(".") || dirName == "Android" || dirName == "DCIM"
                        || dirName == "Pictures" || dirName == "Movies" || dirName == "Music"
                        || dirName == "Alarms" || dirName == "Ringtones" || dirName == "Notifications"
                        || dirName == "MIUI" || dirName == "cache"
                    )
            ) return

            // listFiles returns null for unreadable directories, and the walk then stops at that
            // directory.
            val entries = dir.listFiles() ?: return
            for (entry in entries) {
                if (entry.isDirectory) {
                    walk(entry, depth + 1)
                } else if (entry.isFile) {
                    val extension = entry.extension.lowercase()
                    // Files of 128 bytes up to 250 MiB are passed on. A 100-byte text file or a
                    // 300 MiB archive is ignored even when its extension is supported.
                    if (extension in SUPPORTED_EXTENSIONS && entry.length() in 128L..(250 * 1024 * 1024)) {
                        val book = indexFile(entry)
                        if (book != null) {
                            // total also counts books that were already indexed and returned
                            // unchanged, so it is the number of matching files found, not the
                            // number of new rows.
                            total += 1
                            onProgress?.invoke(total, book.title)
                        }
                    }
                }
            }
        }

        for (root in roots) walk(root, 0)

        // Cleanup books whose files no longer exist
        for (book in queryBooks(LibrarySection.BOOKS)) {
            if (!File(book.path).isFile) {
                deleteBookPermanently(book.id)
            }
        }
        return total
    }

    // ==================== PROGRESS & FLAGS ====================

    fun updateReadingProgress(bookId: Long, chapter: Int, block: Int, page: Int, pageCount: Int, progress: Float) {
        // Progress is clamped to 0..1, and negative chapter, block or page values are stored as 0.
        val safeProgress = progress.coerceIn(0f, 1f)
        val cv = ContentValues().apply {
            put("current_chapter", chapter.coerceAtLeast(0))
            put("current_block", block.coerceAtLeast(0))
            put("current_page", page.coerceAtLeast(0))
            // A pageCount of zero or less keeps the stored page count, which starts at 1 or more
            // from indexing.
            if (pageCount > 0) put("page_count", pageCount)
            put("progress", safeProgress)
            put("last_read_ms", System.currentTimeMillis())
            // Progress of 0.99 or higher marks the book as read, which removes it from
            // READING_NOW. This method never clears the flag; only updateBookFlags can.
            if (safeProgress >= 0.99f) put("is_have_read", 1)
        }
        writableDatabase.update("books", cv, "id = ?", arrayOf(bookId.toString()))
    }

    /**
     * Each null argument leaves its column unchanged. Trashing works through inTrash here, while
     * deleteBookPermanently removes the row.
     */
    fun updateBookFlags(bookId: Long, favorite: Boolean? = null, toRead: Boolean? = null, haveRead: Boolean? = null, inTrash: Boolean? = null) {
        val cv = ContentValues()
        favorite?.let { cv.put("is_favorite", if (it) 1 else 0) }
        toRead?.let { cv.put("is_to_read", if (it) 1 else 0) }
        haveRead?.let { cv.put("is_have_read", if (it) 1 else 0) }
        inTrash?.let { cv.put("is_in_trash", if (it) 1 else 0) }
        // When every argument is null the ContentValues is empty and no update is issued.
        if (cv.size() > 0) writableDatabase.update("books", cv, "id = ?", arrayOf(bookId.toString()))
    }

    fun updateBookMetadata(bookId: Long, title: String, author: String, series: String, language: String) {
        val cv = ContentValues().apply {
            // Values are trimmed. A blank title is replaced by the fixed fallback text, so the NOT
            // NULL title column never holds an empty string.
            put("title", title.trim().ifBlank { "Sin título" })
            put("author", author.trim())
            put("series", series.trim())
            put("language", language.trim())
        }
        writableDatabase.update("books", cv, "id = ?", arrayOf(bookId.toString()))
    }

    /**
     * Dependent rows are deleted before the book row because no cascade is declared in the schema.
     */
    fun deleteBookPermanently(bookId: Long) {
        val args = arrayOf(bookId.toString())
        writableDatabase.delete("bookmarks", "book_id = ?", args)
        writableDatabase.delete("quotes", "book_id = ?", args)
        writableDatabase.delete("book_collections", "book_id = ?", args)
        writableDatabase.delete("books", "id = ?", args)
    }

    /**
     * Each trashed book goes through deleteBookPermanently, so its bookmarks, quotes and
     * collection links are removed as well.
     */
    fun emptyTrash() {
        val books = queryBooks(LibrarySection.TRASH)
        for (book in books) deleteBookPermanently(book.id)
    }

    // ==================== BOOKMARKS ====================

    fun getBookmarks(bookId: Long): List<BookmarkItem> {
        val list = mutableListOf<BookmarkItem>()
        // Results follow reading order through chapter, then block, then page, not creation time.
        readableDatabase.rawQuery(
            "SELECT id, book_id, chapter_index, block_index, page_index, label, excerpt, created_ms FROM bookmarks WHERE book_id = ? ORDER BY chapter_index ASC, block_index ASC, page_index ASC",
            arrayOf(bookId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += BookmarkItem(
                    id = cursor.getLong(0),
                    bookId = cursor.getLong(1),
                    chapterIndex = cursor.getInt(2),
                    blockIndex = cursor.getInt(3),
                    pageIndex = cursor.getInt(4),
                    label = cursor.getString(5),
                    excerpt = cursor.getString(6),
                    createdMs = cursor.getLong(7)
                )
            }
        }
        return list
    }

    /**
     * A bookmark on the same chapter and page with a block index within 2 counts as the same spot.
     * With a bookmark at block 10, toggling at 12 removes it, while toggling at 13 adds a second
     * bookmark.
     */
    fun toggleBookmark(bookId: Long, chapter: Int, block: Int, page: Int, label: String, excerpt: String): Boolean {
        // Return true if added, false if removed
        val existing = readableDatabase.rawQuery(
            "SELECT id FROM bookmarks WHERE book_id = ? AND chapter_index = ? AND page_index = ? AND ABS(block_index - ?) <= 2 LIMIT 1",
            arrayOf(bookId.toString(), chapter.toString(), page.toString(), block.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else -1L }

        // Row ids from AUTOINCREMENT start at 1, so -1 reliably means no match was found.
        if (existing > 0) {
            writableDatabase.delete("bookmarks", "id = ?", arrayOf(existing.toString()))
            return false
        }
        val cv = ContentValues().apply {
            put("book_id", bookId)
            put("chapter_index", chapter)
            put("block_index", block)
            put("page_index", page)
            put("label", label)
            // Only the first 140 characters of the excerpt are stored.
            put("excerpt", excerpt.take(140))
            put("created_ms", System.currentTimeMillis())
        }
        writableDatabase.insert("bookmarks", null, cv)
        return true
    }

    fun deleteBookmark(id: Long) {
        writableDatabase.delete("bookmarks", "id = ?", arrayOf(id.toString()))
    }

    // ==================== QUOTES ====================

    fun getQuotes(bookId: Long? = null, colorFilter: String? = null): List<QuoteItem> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (bookId != null) {
            conditions += "q.book_id = ?"
            args += bookId.toString()
        }
        if (!colorFilter.isNullOrBlank()) {
            conditions += "q.color_id = ?"
            args += colorFilter
        }
        val where = if (conditions.isEmpty()) "" else "WHERE ${conditions.joinToString(" AND ")}"
        val list = mutableListOf<QuoteItem>()
        // The LEFT JOIN with COALESCE keeps quotes whose book row is gone and gives them an empty
        // title.
        readableDatabase.rawQuery(
            "SELECT q.id, q.book_id, COALESCE(b.title, ''), q.chapter_index, q.block_index, q.page_index, q.text, q.note, q.color_id, q.created_ms FROM quotes q LEFT JOIN books b ON b.id = q.book_id $where ORDER BY q.created_ms DESC",
            args.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += QuoteItem(
                    id = cursor.getLong(0),
                    bookId = cursor.getLong(1),
                    bookTitle = cursor.getString(2),
                    chapterIndex = cursor.getInt(3),
                    blockIndex = cursor.getInt(4),
                    pageIndex = cursor.getInt(5),
                    text = cursor.getString(6),
                    note = cursor.getString(7),
                    colorId = cursor.getString(8),
                    createdMs = cursor.getLong(9)
                )
            }
        }
        return list
    }

    fun addQuote(bookId: Long, chapter: Int, block: Int, page: Int, text: String, note: String, colorId: String): Long {
        val cv = ContentValues().apply {
            put("book_id", bookId)
            put("chapter_index", chapter)
            put("block_index", block)
            put("page_index", page)
            put("text", text.trim())
            put("note", note.trim())
            put("color_id", colorId)
            put("created_ms", System.currentTimeMillis())
        }
        return writableDatabase.insert("quotes", null, cv)
    }

    fun deleteQuote(id: Long) {
        writableDatabase.delete("quotes", "id = ?", arrayOf(id.toString()))
    }

    // ==================== COLLECTIONS ====================

    fun getCollections(): List<CollectionItem> {
        val list = mutableListOf<CollectionItem>()
        // COUNT over the LEFT-joined link column gives 0 for empty collections. Trashed books
        // still count, because the query does not join books.
        readableDatabase.rawQuery(
            "SELECT c.id, c.name, COUNT(bc.book_id), c.created_ms FROM collections c LEFT JOIN book_collections bc ON bc.collection_id = c.id GROUP BY c.id ORDER BY LOWER(c.name) ASC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += CollectionItem(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    bookCount = cursor.getInt(2),
                    createdMs = cursor.getLong(3)
                )
            }
        }
        return list
    }

    /**
     * Returns -1 for a blank name. The UNIQUE name with CONFLICT_IGNORE also returns -1 when the
     * trimmed name already exists, so " Sci " cannot be added next to "Sci".
     */
    fun createCollection(name: String): Long {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return -1
        val cv = ContentValues().apply {
            put("name", trimmed)
            put("created_ms", System.currentTimeMillis())
        }
        return writableDatabase.insertWithOnConflict("collections", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun deleteCollection(id: Long) {
        // Link rows are removed first because no cascade is declared for book_collections.
        writableDatabase.delete("book_collections", "collection_id = ?", arrayOf(id.toString()))
        writableDatabase.delete("collections", "id = ?", arrayOf(id.toString()))
    }

    fun getBookCollectionIds(bookId: Long): Set<Long> {
        val set = mutableSetOf<Long>()
        readableDatabase.rawQuery("SELECT collection_id FROM book_collections WHERE book_id = ?", arrayOf(bookId.toString()))
            .use { cursor -> while (cursor.moveToNext()) set += cursor.getLong(0) }
        return set
    }

    /**
     * Adding a pair that already exists is ignored because of the composite primary key, and
     * removing a missing pair deletes nothing, so both directions can be repeated.
     */
    fun setBookInCollection(bookId: Long, collectionId: Long, member: Boolean) {
        if (member) {
            val cv = ContentValues().apply {
                put("book_id", bookId)
                put("collection_id", collectionId)
            }
            writableDatabase.insertWithOnConflict("book_collections", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            writableDatabase.delete("book_collections", "book_id = ? AND collection_id = ?", arrayOf(bookId.toString(), collectionId.toString()))
        }
    }

    // ==================== BACKUP ====================

    fun exportBackupJson(): File {
        val root = JSONObject()
        root.put("app", "BookLunar")
        root.put("version", 1)
        root.put("exportedMs", System.currentTimeMillis())

        val books = JSONArray()
        for (book in queryBooks(LibrarySection.BOOKS)) {
            val item = JSONObject()
            item.put("path", book.path)
            item.put("title", book.title)
            item.put("author", book.author)
            item.put("series", book.series)
            // Only path, descriptive fields, position and reading flags are saved; ids, covers,
            // bookmarks, collections and the trash state are not written.
            item.put("progress", book.progress)
            item.put("chapter", book.currentChapter)
            item.put("block", book.currentBlock)
            item.put("page", book.currentPage)
            item.put("fav", book.isFavorite)
            item.put("toRead", book.isToRead)
            item.put("haveRead", book.isHaveRead)
            books.put(item)
        }
        root.put("books", books)

        val quotes = JSONArray()
        for (quote in getQuotes()) {
            val item = JSONObject()
            // Quotes refer to their book by title instead of id, and a quote whose book row is
            // gone carries an empty title.
            item.put("bookTitle", quote.bookTitle)
            item.put("text", quote.text)
            item.put("note", quote.note)
            item.put("color", quote.colorId)
            quotes.put(item)
        }
        root.put("quotes", quotes)

        val file = File(context.filesDir, "booklunar_backup.json")
        // toString(2) indents by two spaces so the file is readable; the text is written as UTF-8.
        file.writeText(root.toString(2), Charsets.UTF_8)
        return file
    }

    /**
     * Columns are found by name, so this works with SELECT * and SELECT b.*, and throws if a
     * needed column is missing. Flags are true only when the stored value is exactly 1.
     */
    private fun Cursor.readBook(): BookItem = BookItem(
        id = getLong(getColumnIndexOrThrow("id")),
        path = getString(getColumnIndexOrThrow("path")),
        title = getString(getColumnIndexOrThrow("title")),
        author = getString(getColumnIndexOrThrow("author")),
        series = getString(getColumnIndexOrThrow("series")),
        language = getString(getColumnIndexOrThrow("language")),
        format = getString(getColumnIndexOrThrow("format")),
        fileSize = getLong(getColumnIndexOrThrow("file_size")),
        coverPath = getString(getColumnIndexOrThrow("cover_path")),
        fingerprint = getString(getColumnIndexOrThrow("fingerprint")),
        pageCount = getInt(getColumnIndexOrThrow("page_count")),
        currentChapter = getInt(getColumnIndexOrThrow("current_chapter")),
        currentBlock = getInt(getColumnIndexOrThrow("current_block")),
        currentPage = getInt(getColumnIndexOrThrow("current_page")),
        progress = getFloat(getColumnIndexOrThrow("progress")),
        isFavorite = getInt(getColumnIndexOrThrow("is_favorite")) == 1,
        isToRead = getInt(getColumnIndexOrThrow("is_to_read")) == 1,
        isHaveRead = getInt(getColumnIndexOrThrow("is_have_read")) == 1,
        isInTrash = getInt(getColumnIndexOrThrow("is_in_trash")) == 1,
        lastReadMs = getLong(getColumnIndexOrThrow("last_read_ms")),
        addedMs = getLong(getColumnIndexOrThrow("added_ms"))
    )
}
