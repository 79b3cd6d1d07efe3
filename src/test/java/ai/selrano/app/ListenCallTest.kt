/*
 * Covers background call listening, the in-call state and ring tones under Robolectric. listen
 * follows ListenService from start to finish: a token request shows the auto-start hint and starts
 * it, polling rings a call marked "bg", losing the login stops it, and a boot broadcast and the
 * Listen switch start and stop it. inCall checks the foreground CallService notification, the
 * back-to-call pill and audio routing. ringTone checks that the chosen tone loops with vibration
 * and that the call channel follows it.
 */
package ai.selrano.app

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ListenCallTest {
    /**
     * Polls up to 100 times at 100 ms without draining the main looper, then asserts once more.
     */
    private fun until(ok: () -> Boolean) { repeat(100) { if (ok()) return; Thread.sleep(100) }; assertTrue(ok()) }
    /**
     * Null when no ring notification is posted under Ring.NOTE_ID.
     */
    private fun note() = shadowOf(T.app.getSystemService(NotificationManager::class.java)).getNotification(Ring.NOTE_ID)
    /**
     * A null intent gives a null class name and fails with a readable diff.
     */
    private fun svc(i: Intent?, c: Class<*>) = assertEquals(c.name, i?.component?.className)
    /**
     * The company is set before setup, so the activity is created with it already current.
     */
    private fun main(co: String) = Robolectric.buildActivity(MainActivity::class.java).also { Companies.setCurrent(T.app, co) }.setup()

    // 24: 首启提示；轮询 → 响铃(bg)/停铃；401 停；开机起；关掉停
    @Test fun listen() {
        Stubs.up()
        val co = "https://gamma.platform.example"
        // The stub's login page body carries a sid token, which is set as the company cookie so
        // polling is logged in.
        CookieManager.getInstance().setCookie(co, Regex("sid=\\w+").find(Stubs.call("GET", "$co/login").second)!!.value)
        val a = main(co)
        // A needToken message from the page both shows the maker-specific auto-start hint and
        // starts ListenService.
        T.msg(a.get().pageNow()!!, """{"t":"needToken"}""")
        assertEquals(Rules.autoStartHint(android.os.Build.MANUFACTURER), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val si = shadowOf(T.app).nextStartedService
        svc(si, ListenService::class.java)
        // With the activity paused and stopped, the polled ring must come through tagged "bg".
        a.pause().stop()
        // The service is built from the exact intent the activity started.
        val s = Robolectric.buildService(ListenService::class.java, si).create().startCommand(0, 1)
        try {
            val id = JSONObject(Stubs.call("POST", "$co/stub/ring", """{"who":"王五"}""").second).getLong("id")
            until { note() != null }
            assertEquals(id to "bg", Ring.now(T.app)!!.let { it.id to it.via })
            // After the cookie is cleared and the ring ended, the ring and its notification must
            // go and the service must stop itself.
            CookieManager.getInstance().removeAllCookies(null)
            Stubs.call("POST", "$co/stub/ring/end", "{}")
            until { Ring.now(T.app) == null && note() == null }
            until { shadowOf(s.get()).isStoppedBySelf }
        } finally { s.destroy() }
        // A boot broadcast must start ListenService again.
        T.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        svc(shadowOf(T.app).nextStartedService, ListenService::class.java)
        Listen.set(T.app, false)
        svc(shadowOf(T.app).nextStoppedService, ListenService::class.java)
    }

    /**
     * Depth-first search for a TextView whose text equals s exactly.
     */
    private fun find(v: View, s: String): View? = if (v is TextView && v.text == s) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), s) } }

    // 25: 保活通知；音频模式与路由；胶囊、CALL_SHOW 回通话页
    @Test fun inCall() {
        val a = main("https://acme.platform.example")
        val m = a.get(); val p = m.pageNow()!!
        // A call message with video on starts CallService, whose foreground notification is
        // checked next.
        T.msg(p, """{"t":"call","on":true,"video":true}""")
        val n = shadowOf(Robolectric.buildService(CallService::class.java, shadowOf(T.app).nextStartedService).create().startCommand(0, 1).get()).lastForegroundNotification
        assertEquals("视频通话中，点这里回到通话", n.extras.getString("android.text"))
        val pill = find(m.window.decorView, "通话中，点这里回到通话")!!
        // Opening another page moves off the call page, which brings the pill into view.
        m.open(p.company + "/ai", null)
        assertTrue(pill.isShown && m.pageNow() !== p)
        // Tapping the pill returns to the very same page object and hides the pill.
        pill.performClick()
        assertTrue(m.pageNow() === p && !pill.isShown)
        m.tabBack()
        // The notification's content intent also brings the call page back after tabBack.
        a.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertTrue(m.pageNow() === p)
        val am = T.app.getSystemService(AudioManager::class.java)
        // Two communication devices of types 1 and 2, which Rules.routeName names receiver and
        // speaker.
        shadowOf(am).setAvailableCommunicationDevices(listOf(1, 2).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        // Checks both the device actually chosen and the route name reported to the page in the
        // last JS call.
        fun said(r: Int, n: String) { assertEquals(r, am.communicationDevice!!.type); assertTrue("\"route\":\"$n\"" in shadowOf(p.web).lastEvaluatedJavascript) }
        // callState on switches to communication mode with the receiver first, speaker flips to 2,
        // and a tapped audio request for receiver goes back to 1.
        T.msg(p, """{"t":"callState","on":true}""")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode); said(1, "receiver")
        T.msg(p, """{"t":"speaker","on":true}"""); said(2, "speaker")
        T.msg(p, """{"t":"audio","want":"receiver","tap":true}"""); said(1, "receiver")
        // callState off restores normal mode and stops CallService.
        T.msg(p, """{"t":"callState","on":false}""")
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        svc(shadowOf(T.app).nextStoppedService, CallService::class.java)
    }

    // 26: 选的铃声循环放并振动，关掉都停；来电通道随选择
    @Test fun ringTone() {
        val m = T.main(); val p = m.pageNow()!!
        T.msg(p, """{"t":"tones","ring":"b"}""")
        // Registers the raw ring_b resource with ShadowMediaPlayer so it can be prepared and
        // played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ai.selrano.app/${R.raw.ring_b}"), ShadowMediaPlayer.MediaInfo())
        T.msg(p, """{"t":"ring","on":true}""")
        // The player field is private and is read by reflection.
        val mp = MainActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(m) as MediaPlayer
        assertTrue(mp.isPlaying && mp.isLooping)
        val v = shadowOf(T.app.getSystemService(Vibrator::class.java))
        // The vibration must use Rules.RING_BUZZ and repeat from index 0, so it loops like the
        // tone.
        assertTrue(v.isVibrating && v.pattern.contentEquals(Rules.RING_BUZZ) && v.repeat == 0)
        T.msg(p, """{"t":"ring","on":false}""")
        // Turning the ring off stops the vibration and releases the player to END.
        assertTrue(!v.isVibrating && shadowOf(mp).state == ShadowMediaPlayer.State.END)
        // This payload names no tone, so the channel comes from the ring choice b stored above.
        Ring.incoming(T.app, p.company, p.company + "/chat/call/7", null, null, """{"id":7,"who":"王五"}""")
        assertEquals("call_b", note().channelId)
    }
}
