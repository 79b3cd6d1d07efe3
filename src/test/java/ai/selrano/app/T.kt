/*
 * Helpers the tests share: the Robolectric application, a MainActivity started after storing a
 * company, delivery of a page message, and the visible text on screen.
 */
package ai.selrano.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

// 测试共用的几样：应用、起主屏、替网页发消息、读屏上的字
object T {
    val app get() = RuntimeEnvironment.getApplication()

    /** 记住 company（给了的话）后起主屏。 */
    fun main(company: String? = "https://acme.platform.example"): MainActivity {
        company?.let { Companies.setCurrent(app, it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** 页面发来的消息（网页那一侧由测试扮演）。 */
    fun msg(p: WebPage, json: String) {
        // Calls WebPage's non-public onMessage by reflection with the raw JSON, so no JavaScript
        // bridge is involved.
        WebPage::class.java.getDeclaredMethod("onMessage", String::class.java).apply { isAccessible = true }.invoke(p, json)
    }

    /**
     * Depth first; a hidden view drops its whole subtree, and Buttons count as TextViews.
     */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
