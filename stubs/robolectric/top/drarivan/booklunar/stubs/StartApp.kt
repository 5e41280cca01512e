/*
 * Stand-in for the Android host's launcher: starts BookLunar under Robolectric as the launcher
 * does (MainActivity from its MAIN/LAUNCHER intent), imports the book files named in the system
 * property `books` (comma-separated) through the app's own import button and document result, and
 * after letting the app's background work run for three seconds, saves a PNG of the screen to
 * target/booklunar-screen.png. Run it with the README's start command.
 */
package top.drarivan.booklunar.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.WindowManagerGlobal
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import top.drarivan.booklunar.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher.setClassName(component.packageName, component.name)).setup().get()
        for (path in System.getProperty("books").orEmpty().split(',').filter { it.isNotBlank() }) {
            val found = ArrayList<android.view.View>()
            activity.window.decorView.findViewsWithText(found, "Importar", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.first().performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path).absoluteFile)))
        }
        // Lets the app's background work (chapter loading, the startup update check) post back.
        repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        // The screen: every window (the activity, then any dialog over it) drawn where it stands.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val windows = WindowManagerGlobal.getInstance()
        for (view in windows.viewRootNames.mapNotNull { windows.getRootView(it) }) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        val out = File("target/booklunar-screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("BookLunar: screen saved to $out")
    }
}
