/*
 * Starts MainActivity and, if it starts another activity at once, builds that one instead. It then
 * prints the visible texts, fetches the page the main screen wants from the stub server, and
 * renders the window to a PNG.
 */
package ai.selrano.app

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 起 App 的例子（宿主 = Robolectric）：启动 App 和启动页，给了 -Dcompany=https://… 就当已记住这家公司。
 * 打印屏上的字，截图到 target/start.png；替网页视图取一次它要开的页（stubs/ 的替身站）。只做宿主的事。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        Stubs.up()
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("company")?.takeIf { it.isNotBlank() }?.let { Companies.setCurrent(app, it) }
        var a: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the first started intent is followed, and it must name an explicit component.
        shadowOf(a).nextStartedActivity?.let {
            @Suppress("UNCHECKED_CAST")
            a = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
        }
        println("== ${a.javaClass.simpleName}")
        T.texts(a.window.decorView).forEach(::println)
        (a as? MainActivity)?.pageNow()?.let { shadowOf(it.web).lastLoadedUrl }?.let {
            // The URL is requested straight from the stub server, without following redirects.
            val (code, body) = Stubs.call("GET", it)
            println("网页 $it → $code $body")
        }
        val v = a.window.decorView
        // A fixed 720 by 1280 measure and layout matches the bitmap size; NATIVE graphics mode
        // makes draw produce real pixels.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 720, 1280)
        val bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        // Opening the stream throws if the target folder does not exist.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图 target/start.png")
    }
}
