// 宿主替身：在 Robolectric 里像手机桌面那样启动应用（README 的启动命令运行它，不属于测试）。
// It starts the server stand-in, launches the app through its launcher intent, lets the first
// screen settle, saves a picture of it as target/app-start.png and prints the text it shows.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/app-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        println("== picture: ${file.absolutePath}")
    }

    /** The text of every shown TextView, in layout order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
