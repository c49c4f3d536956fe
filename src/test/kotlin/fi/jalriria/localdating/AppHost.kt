package fi.jalriria.localdating

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's host here: starts the server stand-in, launches the launcher activity in Robolectric
 * as a signed-in, registered user would see it, prints what the screen shows and writes
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        // Started before register, which needs the server to sign the user up.
        val server = TestHost.start()
        try {
            TestHost.register()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            TestHost.settle()
            val root = activity.window.decorView
            println("Screen: ${activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass?.simpleName}")
            texts(root).forEach { println("  $it") }
            // createBitmap throws on a zero size, which a decor view that was never laid out has.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening fails if target is
            // missing.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        } finally {
            // Stopped in finally so a failing step does not leave the server running.
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so its children are not read.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are left out of the printout.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
