/*
 * ReaderPrefs storage, BookFileProvider's URI rules and the app's own resources under Robolectric.
 */
package top.drarivan.booklunar

import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import top.drarivan.booklunar.core.BookFileProvider
import top.drarivan.booklunar.domain.model.*
import top.drarivan.booklunar.ui.BookUi

@RunWith(RobolectricTestRunner::class)
class PrefsAndProviderTest {
    /**
     * Checks that ReaderPrefs saves and loads unchanged, and that load pulls out-of-range stored
     * values back into range.
     */
    @Test fun prefsRoundTripAndClampOnLoad() {
        val prefs = ReaderPrefs(appDarkMode = true, readerTheme = ReaderTheme.SEPIA, fontFamily = ReaderFontFamily.MONO,
            fontSizeSp = 22f, marginDp = 30, brightness = 0.4f, orientationLock = 2, sortMode = SortMode.TITLE_ASC, viewMode = ViewMode.GRID)
        // save writes to app storage, so the load below reads what was just saved.
        prefs.save(app)
        assertEquals(prefs, ReaderPrefs.load(app))
        // Writes raw values straight into "booklunar_prefs", bypassing save's checks. commit is
        // synchronous, so load sees them at once. "Sepia" differs in case from the enum name, and
        // "pink", "NOPE" and "x" are not enum names at all.
        app.getSharedPreferences("booklunar_prefs", 0).edit().putFloat("fontSizeSp", 40f).putInt("marginDp", 4)
            .putFloat("ttsSpeed", 0.5f).putFloat("lineSpacing", 3f).putString("readerTheme", "Sepia")
            .putString("fontFamily", "pink").putString("sortMode", "NOPE").putString("viewMode", "x").commit()
        val loaded = ReaderPrefs.load(app)
        // The expected clamps are fontSizeSp 40 → 34, ttsSpeed 0.5 → 0.6 and lineSpacing 3 → 2.0.
        assertEquals(listOf(34f, 0.6f, 2.0f), listOf(loaded.fontSizeSp, loaded.ttsSpeed, loaded.lineSpacing))
        // marginDp 4 is raised to 8.
        assertEquals(8, loaded.marginDp)
        // Each unreadable enum string falls back to a fixed value: DAY, SERIF, RECENT_READ and
        // DETAILED. The miscased "Sepia" also falls back to DAY.
        assertEquals(listOf(ReaderTheme.DAY, ReaderFontFamily.SERIF, SortMode.RECENT_READ, ViewMode.DETAILED),
            listOf(loaded.readerTheme, loaded.fontFamily, loaded.sortMode, loaded.viewMode))
    }

    @Test fun providerServesCacheFilesOnly() {
        // Registers the provider under its authority, so both provider.query and
        // app.contentResolver resolve its URIs.
        val provider = Robolectric.setupContentProvider(BookFileProvider::class.java, BookFileProvider.AUTHORITY)
        // The space in "a b.apk" checks that the name survives encoding into the URI and back.
        val file = File(app.cacheDir, "updates/a b.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = BookFileProvider.getUriForCacheFile(app, file)
        // The query must answer the OpenableColumns pair: the bare display name and the byte size,
        // here 3.
        provider.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("a b.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // The MIME type is the package-archive type for a .apk name.
        assertEquals("application/vnd.android.package-archive", provider.getType(uri))
        // Reading through the content resolver must return the file's exact bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val outside = File(app.filesDir, "x").apply { writeText("s") }
        // A file in filesDir, outside the cache directory, cannot get a URI at all.
        assertThrows(IllegalArgumentException::class.java) { BookFileProvider.getUriForCacheFile(app, outside) }
        // Both a "../" path that climbs out of the cache root and the bare cache root must fail to
        // open with FileNotFoundException.
        listOf("content://${BookFileProvider.AUTHORITY}/cache/../files/x", "content://${BookFileProvider.AUTHORITY}/cache").forEach {
            assertThrows(FileNotFoundException::class.java) { provider.openFile(Uri.parse(it), "r") }
        }
    }

    @Test fun appResourcesAndFontAssetsLoad() {
        // An icon looked up by its resource name must resolve to a drawable.
        assertNotNull(BookUi.icon(app, "ic_trash", 0xFF000000.toInt()))
        // The MONO family must resolve to a typeface other than the platform's own MONOSPACE.
        assertNotEquals(Typeface.MONOSPACE, BookUi.typeface(app, ReaderFontFamily.MONO))
    }
}
