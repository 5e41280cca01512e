/*
 * Updates through the app as it joins the updater (settings, "Buscar actualizaciones OTA"), served
 * by the update server stand-in from this test on updates.example.
 */
package top.drarivan.booklunar

import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drarivan.booklunar.core.BookFileProvider

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private var server: HttpsServer? = null
    /**
     * A small zip that stands as the served APK. It is written beside the cache directory, not in
     * it, so it never shares the download's path.
     */
    private val apk = zipFile("nueva.apk", mapOf("AndroidManifest.xml" to ByteArray(2000) { it.toByte() }), app.cacheDir.parentFile!!)
    /**
     * The fixed path the updater downloads to. Tests compare it with the served file or check that
     * it is gone.
     */
    private val downloaded get() = File(app.cacheDir, "updates/booklunar-update.apk")

    /**
     * Frees the port each test serves on.
     */
    @After fun stop() { server?.stop(0) }

    /**
     * Serves file as the given version code and name on port 443. Per the two tests below, code 4
     * reads as newer and 3 as up to date.
     */
    private fun serve(file: File, code: Int, name: String) {
        server = UpdateServer.start(file, code, name, "Mejoras del lector", 443, File("target/update-server/server.p12"), "booklunar".toCharArray())
    }

    /** Starts the app with the startup check already done, and asks for updates from the settings. */
    private fun checkFromSettings() = Robolectric.buildActivity(MainActivity::class.java).also {
        // Written before setup, with commit, so the launching activity already sees a recent
        // check.
        app.getSharedPreferences("booklunar_ota", 0).edit().putLong("last_check_ms", System.currentTimeMillis()).commit()
        it.setup()
        tap("Configuraciones"); tap("Buscar actualizaciones OTA")
    }

    @Test fun newerVersionDownloadsAndHandsOverToTheInstaller() {
        serve(apk, 4, "0.0.4")
        val controller = checkFromSettings()
        // The result arrives from a background thread, so the dialog is waited for.
        waitFor { findText("Actualización de BookLunar").isNotEmpty() }
        assertTrue(findText("Nueva versión disponible: v0.0.4").isNotEmpty())
        tap("Descargar e instalar")
        val shadow = shadowOf(controller.get())
        // The app has no install permission yet, so the download must first open the
        // unknown-sources settings screen.
        waitFor { shadow.peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        // Consumes that settings intent, so the next one read is the install.
        shadow.nextStartedActivity
        // The downloaded file must match the served file byte for byte.
        assertArrayEquals(apk.readBytes(), downloaded.readBytes())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then pausing and resuming must start the install.
        controller.pause().resume()
        val install = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives the provider URI for the downloaded file, not a file path.
        assertEquals(BookFileProvider.getUriForCacheFile(app, downloaded), install.data)
    }

    @Test fun sameVersionSaysUpToDate() {
        serve(apk, 3, "0.0.3")
        checkFromSettings()
        waitFor { findText("Actualizado").isNotEmpty() }
    }

    @Test fun mismatchedHashOrNonZipFileIsRefusedAndNotKept() {
        serve(apk, 4, "0.0.4")
        // The file grows after serving starts, so its bytes no longer match the SHA-256 the test
        // expects the update server to report.
        apk.appendBytes(byteArrayOf(1))
        checkFromSettings()
        waitFor { findText("Descargar e instalar").isNotEmpty() }
        tap("Descargar e instalar")
        waitFor { ShadowToast.getTextOfLatestToast() == "Error de descarga: SHA-256 no coincide" }
        // A refused download must leave neither the final APK nor the temporary file behind.
        assertFalse(downloaded.exists() || File(app.cacheDir, "updates/.booklunar-update.tmp").exists())
        // Stopped before serving again, because the next serve uses the same port.
        server!!.stop(0)
        // Plain text with a .apk name checks the content test separately from the hash test.
        serve(File(app.cacheDir.parentFile, "texto.apk").apply { writeText("esto no es un zip") }, 4, "0.0.4")
        checkFromSettings()
        waitFor { findText("Descargar e instalar").isNotEmpty() }
        tap("Descargar e instalar")
        // This file is expected to be rejected with "APK inválido" rather than a hash error.
        waitFor { ShadowToast.getTextOfLatestToast() == "Error de descarga: APK inválido" }
        assertFalse(downloaded.exists())
    }
}
