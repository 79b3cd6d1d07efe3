/*
 * Drives the real push and ring path under Robolectric, with the test standing in for Firebase by
 * calling PushService.onMessageReceived directly and for the caller through the stub site's
 * /stub/ring. It checks which pushes are dropped, how a call is stored in Ring and shown as a
 * notification, how tapping a link switches company and tab, and that answering or declining
 * clears both the ring and its notification. Every test starts with MainActivity not visible and
 * company A current.
 */
package ai.selrano.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.os.Looper
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val A = "https://acme.platform.example"
private const val B = "https://beta.platform.example"

// 作业 19–23：测试扮演 Firebase（调 PushService）和打来电话的一方（替身站的 /stub/ring）
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val nm get() = T.app.getSystemService(NotificationManager::class.java)
    /**
     * Read fresh on each access, so it always reflects what is posted right now.
     */
    private val notes get() = shadowOf(nm).allNotifications

    /**
     * A push while MainActivity.visible is true leaves no ring (checked below), so every test
     * starts from the background case.
     */
    @Before fun at() { MainActivity.visible = false; Companies.setCurrent(T.app, A) }

    /**
     * A fresh PushService handles each message, which carries only data fields.
     */
    private fun push(vararg d: Pair<String, String>) = Robolectric.buildService(PushService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*d)).build())

    /**
     * The stub's reply is parsed as JSON, and the tests read its url and id.
     */
    private fun ring(co: String, body: String) = Stubs.up().let { JSONObject(Stubs.call("POST", "$co/stub/ring", body).second) }

    /**
     * Polls for up to 30 s and drains the main looper between checks so posted work runs. The
     * final assert reports a timeout.
     */
    private fun wait(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(ok())
    }

    @Test fun pushDropsEndsQuietsRingsNotifies() {
        // This call push has no call payload, yet it still rings and notifies.
        val call = arrayOf("kind" to "call", "url" to "$A/chat/call/7") // 无名来电：退回普通来电通知
        // A link to a company that is not in the list posts nothing.
        push("url" to "https://x.platform.example/", "kind" to "chat")
        assertTrue(notes.isEmpty())
        push(*call)
        assertEquals(7L, Ring.now(T.app)!!.id); assertEquals(1, notes.size)
        // A call_end with the matching id 7 clears both the ring and its notification.
        push("kind" to "call_end", "url" to A, "id" to "7")
        assertNull(Ring.now(T.app)); assertTrue(notes.isEmpty())
        // The second push arrives while the app is visible and clears the ring instead of showing
        // it.
        push(*call); MainActivity.visible = true; push(*call)
        assertNull(Ring.now(T.app)); assertTrue(notes.isEmpty())
        MainActivity.visible = false
        // A chat push with tone b lands on channel chat_b, and tapping it goes through PushOpen
        // carrying the original url.
        push("url" to "$A/approvals/3", "kind" to "chat", "tone" to "b")
        val n = notes.single()
        assertEquals("chat_b", n.channelId)
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals(PushOpen::class.java.name, i.component!!.className)
        assertEquals("$A/approvals/3", i.getStringExtra("url"))
    }

    @Test fun tapOpensLinkInItsTabAndCompany() {
        // Setting B and then A puts both in the list with A current, so the push below targets the
        // non-current company.
        Companies.setCurrent(T.app, B); Companies.setCurrent(T.app, A)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        push("url" to "$B/approvals/12", "kind" to "urgent")
        val po = Robolectric.buildActivity(PushOpen::class.java, shadowOf(notes.single().contentIntent).savedIntent).setup().get()
        // PushOpen's forwarded intent is fed back into the running MainActivity, the way the
        // system would deliver it.
        ctl.newIntent(shadowOf(po).nextStartedActivity)
        val p = ctl.get().pageNow()!!
        assertEquals(B, Companies.current(T.app)); assertEquals(B, p.company)
        assertEquals(Rules.Tab.TODO, p.tab)
        assertEquals("$B/approvals/12", shadowOf(p.web).lastLoadedUrl)
    }

    @Test fun incomingCallStyleAndScreenOnce() {
        val call = arrayOf("kind" to "call", "url" to "$A/chat/call/41", "call" to """{"id":41,"who":"张三","kind":"video","tone":"b"}""")
        push(*call)
        val n = notes.single()
        assertEquals("call_b", n.channelId)
        // A named call uses the CallStyle template and carries a caller Person with an icon.
        assertEquals(Notification.CallStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
        val who = n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
        assertEquals("张三", who.name); assertNotNull(who.icon)
        val scr = Robolectric.buildActivity(IncomingActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()
        // The full-screen intent opens IncomingActivity, which shows the name, the label for a
        // video call and both buttons.
        assertTrue(T.texts(scr.window.decorView).containsAll(listOf("张三", "视频通话", "拒绝", "接听")))
        // The same call pushed again right after is treated as the ring already shown, so nothing
        // is posted even though the notifications were cancelled.
        nm.cancelAll(); push(*call)
        assertTrue(notes.isEmpty())
    }

    @Test fun answerOpensResolvedCallOverLock() {
        // short:true makes the stub return a short link, which CallAnswer must resolve to the real
        // call id.
        val r = ring(A, """{"who":"李四","short":true}""")
        Ring.incoming(T.app, A, A + r.getString("url"), null, null, """{"who":"李四"}""", "bg")
        val at = Ring.now(T.app)!!.at
        // Locking the keyguard checks that answering opens the call over the lock screen.
        shadowOf(T.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val scr = Robolectric.buildActivity(IncomingActivity::class.java).setup().get()
        // The answer button is found by content description as well as text.
        ArrayList<View>().also { scr.window.decorView.findViewsWithText(it, "接听", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }[0].performClick()
        val ans = Robolectric.buildActivity(CallAnswer::class.java, shadowOf(scr).nextStartedActivity).setup().get()
        // The ring and notification are only asserted once CallAnswer has finished.
        wait { ans.isFinishing }
        assertNull(Ring.now(T.app)); assertTrue(notes.isEmpty())
        val m = Robolectric.buildActivity(MainActivity::class.java, shadowOf(ans).nextStartedActivity).setup().get()
        // The loaded URL combines the resolved id, answer=1, the via given to Ring.incoming and
        // the ring time recorded in Ring.
        assertEquals("$A/chat/call/${r.getLong("id")}?answer=1&via=bg&rang=$at", shadowOf(m.pageNow()!!.web).lastLoadedUrl)
        assertTrue(shadowOf(m).showWhenLocked)
    }

    @Test fun declineStopsAndHangsUp() {
        val r = ring(B, """{"who":"赵六"}""")
        Companies.setCurrent(T.app, B)
        push("kind" to "call", "url" to B + r.getString("url"), "call" to """{"who":"赵六"}""")
        // This is the decline action of the CallStyle notification, not a tap on the screen.
        notes.single().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        // The stub's GET reply lists hung-up ids after "hung". Word boundaries keep a short id
        // from matching inside a longer one.
        wait { Regex("\\b${r.getLong("id")}\\b").containsMatchIn(Stubs.call("GET", "$B/stub/ring").second.substringAfter("hung")) }
        assertNull(Ring.now(T.app)); assertTrue(notes.isEmpty())
    }
}
