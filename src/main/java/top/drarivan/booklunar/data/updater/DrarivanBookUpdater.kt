/*
 * Checks a remote JSON manifest for a newer app build, downloads the APK it points to, and hands
 * the file to the system package installer. checkForUpdate fetches and parses the manifest on a
 * background thread, then posts a dialog to the main thread that can start downloadAndInstall. The
 * download streams into a temp file while hashing it, then renames it to a stable name and either
 * launches the installer or parks the file in pendingInstallApk until install permission is
 * granted. All network access goes through openDrarivanConnection, which follows redirects by hand
 * and rejects any URL outside ALLOWED_ORIGIN. Two atomic flags keep checks and downloads from
 * overlapping.
 */
package top.drarivan.booklunar.data.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import top.drarivan.booklunar.core.BookFileProvider

/**
 * Comprueba, descarga e instala actualizaciones publicadas en [ALLOWED_ORIGIN].
 *
 * Metadata: [LATEST_JSON_URL]
 */
object DrarivanBookUpdater {
    /**
     * Caps the number of connections opened per request, not the number of redirects followed; see
     * the loop trace in openDrarivanConnection.
     */
    private const val MAX_REDIRECTS = 5
    private const val ALLOWED_ORIGIN = "https://updates.example/"
    private const val LATEST_JSON_URL = "https://updates.example/booklunar/latest.json"
    private const val FALLBACK_APK_URL = "https://updates.example/booklunar/booklunar.apk"

    /**
     * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
     */
    private const val STARTUP_THROTTLE_MS = 6 * 60 * 60 * 1000L

    /**
     * Set while a manifest check is in flight; compareAndSet in checkForUpdate lets only one check
     * run at a time.
     */
    private val isChecking = AtomicBoolean(false)
    /**
     * Set for the whole download thread and cleared in its finally block. While it is set, new
     * checks are refused as well.
     */
    private val isDownloading = AtomicBoolean(false)

    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * Skips the check if less than six hours have passed since the last successful manifest fetch.
     * For example, a check at 10:00 suppresses startup checks until 16:00. A missing key reads as
     * 0, so the first launch always checks.
     */
    fun checkOnStartup(activity: Activity) {
        val prefs = activity.getSharedPreferences("booklunar_ota", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong("last_check_ms", 0L) < STARTUP_THROTTLE_MS) return
        checkForUpdate(activity, silent = true)
    }

    /**
     * Completes an install that was deferred for lack of permission. The stored file is dropped if
     * it vanished or is empty. If permission is still not granted, the file stays pending for a
     * later call.
     */
    fun resumePendingInstall(activity: Activity) {
        val apk = pendingInstallApk ?: return
        if (!apk.isFile || apk.length() <= 0L) {
            pendingInstallApk = null
            return
        }
        if (activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallApk = null
            launchPackageInstaller(activity, apk)
        }
    }

    /**
     * The user-facing entry point; silent suppresses the "searching", "up to date" and error
     * feedback but never the "new version" dialog. A call that arrives while a check or download
     * is running only shows a toast.
     */
    fun checkForUpdate(activity: Activity, silent: Boolean) {
        if (isDownloading.get() || !isChecking.compareAndSet(false, true)) {
            if (!silent) Toast.makeText(activity, "Buscando actualizaciones...", Toast.LENGTH_SHORT).show()
            return
        }

        // Background threads cannot touch views, so every UI update from the worker is posted
        // through this main-looper handler.
        val mainHandler = Handler(Looper.getMainLooper())
        if (!silent) {
            Toast.makeText(activity, "Buscando actualizaciones en updates.example...", Toast.LENGTH_SHORT).show()
        }

        Thread {
            try {
                val pm = activity.packageManager
                val pkgInfo = pm.getPackageInfo(activity.packageName, 0)
                // longVersionCode exists only from API 28; older devices fall back to the
                // deprecated int field.
                val localCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pkgInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    pkgInfo.versionCode
                }
                // A null versionName becomes "0.0.<code>", so compareSemver still has numeric
                // parts to compare.
                val localVersionName = pkgInfo.versionName ?: "0.0.$localCode"
                val ua = "BookLunar/${localVersionName} (Android ${Build.VERSION.RELEASE})"

                // The timestamp query parameter makes every request URL unique, so an intermediate
                // HTTP cache cannot return a stale manifest.
                val metaConn = openDrarivanConnection(
                    urlString = "$LATEST_JSON_URL?t=${System.currentTimeMillis()}",
                    userAgent = ua,
                    connectTimeoutMs = 10_000,
                    readTimeoutMs = 10_000,
                )
                // The connection is disconnected whether reading succeeds or throws; a non-2xx
                // status becomes an IOException handled by the outer catch.
                val body = try {
                    if (metaConn.responseCode !in 200..299) {
                        throw IOException("HTTP ${metaConn.responseCode}")
                    }
                    metaConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    metaConn.disconnect()
                }

                // The throttle timestamp is written only after a body was read, so failed fetches
                // do not delay the next startup check.
                activity.getSharedPreferences("booklunar_ota", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_check_ms", System.currentTimeMillis())
                    .apply()

                val root = JSONObject(body)
                // Accepts either "versionCode" or "version", defaulting to 0, so a manifest with
                // neither key never counts as newer by code.
                val remoteCode = root.optInt("versionCode", root.optInt("version", 0))
                val remoteName = root.optString("versionName", "0.0.$remoteCode")
                val size = root.optString("size", "")
                // Lowercased so it can be compared directly with the lowercase hex produced later
                // by "%02x".
                val expectedSha256 = root.optString("sha256", "").trim().lowercase(Locale.US)
                // When apkUrl is absent, FALLBACK_APK_URL is used; downloadAndInstall still checks
                // whatever value arrives against ALLOWED_ORIGIN.
                val apkUrl = root.optString("apkUrl", FALLBACK_APK_URL).trim()
                val changelog = root.optString("changelog", "").trim()

                // The version code decides first; names break ties only when the codes are equal.
                // Example: both codes 12, remote "1.4.1" and local "1.4.0" is newer.
                val isNewer = remoteCode > localCode ||
                    (remoteCode == localCode && compareSemver(remoteName, localVersionName) > 0)

                mainHandler.post {
                    // The worker can finish after the user has left the screen; showing a dialog
                    // on a finishing or destroyed activity would throw.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    if (isNewer) {
                        val message = buildString {
                            append("Nueva versión disponible: v$remoteName")
                            if (size.isNotEmpty()) append(" ($size)")
                            append("\nInstalada: v$localVersionName")
                            if (changelog.isNotEmpty()) {
                                append("\n\n")
                                append(changelog)
                            }
                        }
                        AlertDialog.Builder(activity)
                            .setTitle("Actualización de BookLunar")
                            .setMessage(message)
                            .setNegativeButton("Después", null)
                            .setPositiveButton("Descargar e instalar") { _, _ ->
                                downloadAndInstall(activity, apkUrl, expectedSha256, remoteName, ua)
                            }
                            .show()
                    } else if (!silent) {
                        AlertDialog.Builder(activity)
                            .setTitle("Actualizado")
                            .setMessage("Ya tienes la versión más reciente: BookLunar v$localVersionName ($localCode).")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                if (!silent) {
                    mainHandler.post {
                        if (activity.isFinishing || activity.isDestroyed) return@post
                        Toast.makeText(
                            activity,
                            "Sin actualización remota aún (${e.message ?: "red"})",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            } finally {
                // Cleared in finally so an exception in parsing or posting can never leave checks
                // permanently blocked.
                isChecking.set(false)
            }
        }.start()
    }

    private fun downloadAndInstall(
        activity: Activity,
        apkUrl: String,
        expectedSha256: String,
        remoteName: String,
        ua: String,
    ) {
        // A second tap while a download runs is ignored.
        if (!isDownloading.compareAndSet(false, true)) return

        val mainHandler = Handler(Looper.getMainLooper())
        val cancelled = AtomicBoolean(false)
        val density = activity.resources.displayMetrics.density
        // Converts 20dp to pixels; at density 2.75 this gives 55px, with 27px bottom padding.
        val padding = (20 * density).toInt()

        val progressLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
        }
        val statusText = TextView(activity).apply {
            text = "Descargando v$remoteName..."
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        progressLayout.addView(statusText)
        progressLayout.addView(progressBar)

        // Not cancelable, so back presses and outside taps cannot close it. Only the Cancelar
        // button, which sets cancelled, stops the download.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("BookLunar")
            .setView(progressLayout)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { _, _ -> cancelled.set(true) }
            .create()
        progressDialog.show()

        Thread {
            try {
                val updateDir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // The APK is streamed into a hidden temp file and promoted to this stable name
                // only after all checks pass, so a partial download never sits at the installable
                // path.
                val stable = File(updateDir, "booklunar-update.apk")
                val temp = File(updateDir, ".booklunar-update.tmp")

                try {
                    // An early guard so a manifest URL outside the allowed origin fails before any
                    // connection is opened.
                    if (!apkUrl.startsWith(ALLOWED_ORIGIN)) {
                        throw IOException("Origen no permitido")
                    }
                    val conn = openDrarivanConnection(
                        urlString = apkUrl,
                        userAgent = ua,
                        connectTimeoutMs = 15_000,
                        readTimeoutMs = 30_000,
                    )
                    val digest = MessageDigest.getInstance("SHA-256")
                    try {
                        if (conn.responseCode !in 200..299) {
                            throw IOException("HTTP ${conn.responseCode}")
                        }
                        val total = conn.contentLengthLong
                        var downloaded = 0L
                        var validZipStart = false

                        BufferedInputStream(conn.inputStream, 32768).use { input ->
                            FileOutputStream(temp).use { output ->
                                val buffer = ByteArray(16384)
                                while (true) {
                                    // Cancellation is polled once per buffer. It surfaces as an
                                    // IOException with the message "CANCELLED", which the catch
                                    // block recognises and keeps silent.
                                    if (cancelled.get()) throw IOException("CANCELLED")
                                    val read = input.read(buffer)
                                    if (read <= 0) break
                                    // Un APK es un ZIP: debe empezar con la firma "PK\u0003\u0004".
                                    if (downloaded == 0L && read >= 4) {
                                        validZipStart =
                                            buffer[0] == 0x50.toByte() &&
                                                buffer[1] == 0x4B.toByte() &&
                                                buffer[2] == 0x03.toByte() &&
                                                buffer[3] == 0x04.toByte()
                                    }
                                    output.write(buffer, 0, read)
                                    digest.update(buffer, 0, read)
                                    downloaded += read

                                    // With an unknown length, contentLengthLong is -1, so no
                                    // progress is posted and the bar stays at 0.
                                    if (total > 0) {
                                        // Clamped so a body longer than the declared length cannot
                                        // push the bar past 100. Example: 5,000,000 of 20,000,000
                                        // bytes gives 25% and "5.00 MB / 20.00 MB".
                                        val percent = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                        val mb = String.format(Locale.US, "%.2f", downloaded / 1_000_000.0)
                                        val totalMb = String.format(Locale.US, "%.2f", total / 1_000_000.0)
                                        mainHandler.post {
                                            progressBar.progress = percent
                                            statusText.text = "$percent% ($mb MB / $totalMb MB)"
                                        }
                                    }
                                }
                                output.flush()
                            }
                        }

                        if (!validZipStart) {
                            temp.delete()
                            throw IOException("APK inválido")
                        }
                    } finally {
                        conn.disconnect()
                    }

                    // Produces 64 lowercase hex characters, matching the format of expectedSha256.
                    val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                    // The comparison runs only when the manifest supplied exactly 64 characters;
                    // any other length skips it.
                    if (expectedSha256.length == 64 && actualSha != expectedSha256) {
                        temp.delete()
                        throw IOException("SHA-256 no coincide")
                    }

                    // The old file is removed first because renameTo may fail when the target
                    // exists. If the rename still fails, copying followed by deleting the temp
                    // reaches the same end state.
                    if (stable.exists()) stable.delete()
                    if (!temp.renameTo(stable)) {
                        temp.copyTo(stable, overwrite = true)
                        temp.delete()
                    }

                    mainHandler.post {
                        runCatching { progressDialog.dismiss() }
                        if (activity.isFinishing || activity.isDestroyed) return@post

                        // Without permission, the file is parked in pendingInstallApk and the user
                        // is sent to the per-app "install unknown apps" settings screen;
                        // resumePendingInstall finishes the job later.
                        if (!activity.packageManager.canRequestPackageInstalls()) {
                            pendingInstallApk = stable
                            activity.startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                    data = Uri.parse("package:${activity.packageName}")
                                },
                            )
                            Toast.makeText(
                                activity,
                                "Permite instalar desde BookLunar y vuelve atrás.",
                                Toast.LENGTH_LONG,
                            ).show()
                        } else {
                            launchPackageInstaller(activity, stable)
                        }
                    }
                } catch (e: Exception) {
                    // Removes the partial temp file on every failure, including cancellation. The
                    // stable file from a successful run is kept.
                    temp.delete()
                    // On cancel, the dialog has already been closed by its button, so there is
                    // nothing to show.
                    if (e.message != "CANCELLED") {
                        mainHandler.post {
                            runCatching { progressDialog.dismiss() }
                            Toast.makeText(
                                activity,
                                "Error de descarga: ${e.message ?: "error"}",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            } finally {
                isDownloading.set(false)
            }
        }.start()
    }

    /**
     * Opens the installer through a content URI from BookFileProvider. If no activity handles
     * ACTION_VIEW for the APK type, it retries with INSTALL_PACKAGE. An ActivityNotFoundException
     * from the fallback propagates to the caller.
     */
    private fun launchPackageInstaller(activity: Activity, apkFile: File) {
        val apkUri = BookFileProvider.getUriForCacheFile(activity, apkFile)
        val primaryIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Putting the URI in ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION apply to it
            // through the clip.
            ClipData.newRawUri(apkFile.name, apkUri)?.let { clipData = it }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        grantToHandlers(activity, primaryIntent, apkUri)
        try {
            activity.startActivity(primaryIntent)
        } catch (_: android.content.ActivityNotFoundException) {
            val fallback = Intent("android.intent.action.INSTALL_PACKAGE").apply {
                data = apkUri
                ClipData.newRawUri(apkFile.name, apkUri)?.let { clipData = it }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            grantToHandlers(activity, fallback, apkUri)
            activity.startActivity(fallback)
        }
    }

    /**
     * Grants read access explicitly to every package that can resolve the intent, in case the flag
     * on the intent does not reach the final handler. Failures for individual packages are
     * ignored.
     */
    private fun grantToHandlers(activity: Activity, intent: Intent, uri: Uri) {
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(intent, 0)
        }
        for (resolveInfo in handlers) {
            val packageName = resolveInfo.activityInfo?.packageName ?: continue
            runCatching {
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * Follows redirects manually so every hop can be checked against ALLOWED_ORIGIN. Trace:
     * redirects starts at 0, and each 3xx adds one. If the fifth connection also redirects, the
     * loop ends and throws, so at most four redirects can be followed before a final response.
     */
    private fun openDrarivanConnection(
        urlString: String,
        userAgent: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        var current = urlString
        var redirects = 0
        while (redirects < MAX_REDIRECTS) {
            if (!current.startsWith(ALLOWED_ORIGIN)) {
                throw IOException("URL no permitida")
            }
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                // Automatic redirect following is disabled; otherwise HttpURLConnection could move
                // to another host without passing the origin check.
                instanceFollowRedirects = false
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "application/json,application/octet-stream,*/*")
            }
            val code = conn.responseCode
            // Only these five codes are followed. Any other status, including errors, is returned
            // to the caller, which checks for 2xx itself.
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = conn.getHeaderField("Location") ?: throw IOException("Sin Location")
                conn.disconnect()
                // Resolves a relative Location against the current URL. For example,
                // "/booklunar/x.apk" becomes an absolute URL on the same host, which is checked at
                // the top of the next iteration.
                current = URL(URL(current), location).toString()
                redirects++
            } else {
                return conn
            }
        }
        throw IOException("Demasiadas redirecciones")
    }

    /**
     * Compares dot-separated versions numerically, keeping only the digits of each part.
     * "1.2-beta" becomes [1, 2], and a part with no digits counts as 0. Example: "1.10.0" against
     * "1.9" gives [1, 10, 0] against [1, 9]; index 1 compares 10 with 9 and returns a positive
     * value.
     */
    private fun compareSemver(a: String, b: String): Int {
        val pa = a.split('.').map { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.2" and "1.2.0" compare as equal.
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val diff = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
