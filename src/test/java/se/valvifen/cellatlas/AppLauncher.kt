package se.valvifen.cellatlas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import se.valvifen.cellatlas.view.StartActivity

/**
 * The start: does the host's part for the app under Robolectric, as a launcher would. It builds StartActivity from
 * the launcher intent, lets the main looper settle, saves a PNG of the screen (every window from the bottom up, the
 * first-start dialog included) to target/start-screen.png and prints the texts it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Resolved from the manifest, so the activity is the one declared for the launcher.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(StartActivity::class.java,
            intent.setClassName(launcher.packageName, launcher.name)).setup().get()
        // Runs the posted work, such as the first-start dialog, before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in rootViews()) {
            val params = root.layoutParams as WindowManager.LayoutParams
            // Darkens what is already drawn, as a dialog dims the screen behind it.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // No window manager places the windows here: a dialog's window is centred on the screen, as Android does.
            canvas.save()
            // A full-screen window gets no offset, since both differences are 0.
            canvas.translate((screen.width - root.width) / 2f, (screen.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
            // Texts are printed window by window, from the bottom one up.
            printTexts(root)
        }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        // The framework keeps one root per window here, for the activity and its dialogs alike.
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return global.getDeclaredField("mRoots").apply { isAccessible = true }.get(instance)
            .let { it as List<Any> }.map { it.javaClass.getMethod("getView").invoke(it) as View }
            .sortedBy { (it.layoutParams as WindowManager.LayoutParams).type }
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
