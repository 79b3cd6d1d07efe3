package ai.selrano.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsEnterWithoutCompanyElseFiveTabsAndHome() {
        val none = T.main(null)
        assertEquals(EnterActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)
        assertTrue(none.isFinishing)

        val m = T.main()
        val shown = T.texts(m.window.decorView)
        assertTrue(shown.containsAll(listOf("消息", "AI", "首页", "待办", "我的")))
        assertEquals("https://acme.platform.example/", shadowOf(m.pageNow()!!.web).lastLoadedUrl)
        val ch = T.app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(ch.containsAll(listOf("call_a", "call_c", "chat_b", "urgent", "normal", "listen", "ongoing")))
    }
}
