/*
 * Robolectric tests that drive the app's screens the way a user and a web page would. They find
 * views by walking the window's view tree, then type and click on them. They play the page's side
 * by calling the WebViewClient and WebChromeClient callbacks directly or sending JSON through
 * T.msg. Results are read back from Robolectric shadows: loaded URLs, evaluated JavaScript,
 * started intents and dialogs. Most tests open MainActivity through T.main, which first stores co
 * as the current company. The main looper runs only when idle is called, so delayed retries and
 * reloads happen only when a test lets that time pass.
 */
package ai.selrano.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.WindowCompat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Same origin that T.main stores by default, so page URLs such as "$co/chat" can be compared
     * against it.
     */
    private val co = "https://acme.platform.example"
    /**
     * Depth first with each parent before its children, so index 0 of a filtered list is the first
     * match in tree order; unlike T.texts it keeps hidden views.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()
    /**
     * Buttons count too, since Button extends TextView; a prefix match finds a tab by its bare
     * label even when a badge is shown, as in "消息 (3)", and first throws if nothing matches.
     */
    private fun tap(a: Activity, t: String) = views(a.window.decorView).first { it is TextView && it.text.startsWith(t) }.performClick()
    private fun shown(a: Activity) = T.texts(a.window.decorView)
    /**
     * nextStartedActivity pops the intent, so each call consumes one; no started intent, or one
     * without an explicit component, fails with a NullPointerException.
     */
    private fun went(a: Activity, c: Class<*>) = assertEquals(c.name, shadowOf(a).nextStartedActivity.component!!.className)
    private fun url(p: WebPage?) = shadowOf(p!!.web).lastLoadedUrl
    private fun wc(p: WebPage) = shadowOf(p.web).webViewClient
    /**
     * Advances the main looper clock by ms and runs whatever falls due; idle(0) runs only tasks
     * already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A main-frame GET with a gesture and no headers, fed straight into the client callbacks.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }
    /**
     * A getter, so every read builds and sets up a fresh EnterActivity.
     */
    private val enter get() = Robolectric.buildActivity(EnterActivity::class.java).setup().get()

    /** 填好点「进入」，等查询线程（至多 20 秒），回提示 */
    private fun go(a: EnterActivity, s: String): String {
        // The view list is taken once before clicking, so the returned hint must be a TextView
        // that already existed.
        val v = views(a.window.decorView)
        v.filterIsInstance<EditText>()[0].setText(s)
        val b = v.first { it is Button && it.text == "进入" }.apply { performClick() }
        val end = System.currentTimeMillis() + 20000
        // Sleeping lets the lookup thread work, and idle(0) runs what it posted back to the main
        // thread. If the button never goes disabled, the loop ends at once; after 20 seconds it
        // gives up and returns whatever is shown.
        while (!b.isEnabled && System.currentTimeMillis() < end) { Thread.sleep(20); idle(0) }
        return v.filterIsInstance<TextView>().last().text.toString()
    }

    /**
     * Success means MainActivity was started, the enter screen finished, and Companies.current
     * holds u.
     */
    private fun entered(a: EnterActivity, u: String) {
        went(a, MainActivity::class.java); assertTrue(a.isFinishing); assertEquals(u, Companies.current(a))
    }

    // job 1: 代码查网址；无此码、停用；连不上走本机规则；代码不对只提示
    @Test fun code() {
        // Code lookups go over the network to the stub server, which is started once per JVM.
        Stubs.up()
        enter.let { go(it, "acme"); entered(it, co) }
        // One screen serves all the failing inputs, each of which must leave it open for the next
        // try.
        val e = enter
        assertTrue(go(e, "a!").startsWith("公司代码只能是"))
        // The stub answers state "none" for an unknown code and the state stored in its data file
        // otherwise; each state maps to its own TEXT entry.
        assertEquals(EnterActivity.TEXT["none"], go(e, "nosuch9"))
        assertEquals(EnterActivity.TEXT["off"], go(e, "old"))
        val was = ProxySelector.getDefault()
        // Connections made through the JVM's default proxy selector are sent to local port 1
        // instead of the stub server; the finally block restores the selector for later tests.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        try { go(e, "gamma"); entered(e, "https://gamma.platform.example") } finally { ProxySelector.setDefault(was) }
    }

    // job 2: 网址只认 https
    @Test fun site() {
        val e = enter
        tap(e, "填完整网址")
        assertTrue(go(e, "http://erp.example.com").startsWith("网址不对"))
        go(e, "erp.example.com/x"); entered(e, "https://erp.example.com")
    }

    // job 3: 五个页签；首次切到才建页、发 front；角标；点正在看的页签
    @Test fun tabs() {
        val m = T.main(); val home = m.pageNow()!!
        // Equality also requires that no other visible text shows on a fresh main screen, and it
        // pins the tab order.
        assertEquals(listOf("消息", "AI", "首页", "待办", "我的"), shown(m))
        assertEquals(Rules.Tab.HOME, home.tab)
        wc(home).onPageFinished(home.web, null)
        tap(m, "消息"); val chat = m.pageNow()!!
        // The chat page is built on the first switch and loads co plus "/chat".
        assertEquals("$co/chat", url(chat))
        // The page left behind is told it is no longer in front through evaluateJavascript.
        assertTrue(shadowOf(home.web).lastEvaluatedJavascript.contains("{\"t\":\"front\",\"on\":false}"))
        wc(chat).onPageFinished(chat.web, null)
        // The new page is expected to get front:true once its load has finished.
        assertTrue(shadowOf(chat.web).lastEvaluatedJavascript.contains("{\"t\":\"front\",\"on\":true}"))
        T.msg(chat, """{"t":"badge","n":3}"""); T.msg(chat, """{"t":"badge","tabs":{"todo":2}}""")
        assertTrue(shown(m).containsAll(listOf("消息 (3)", "待办 (2)")))
        // Tapping the tab already in front sends a page that has moved on, here to "/chat/5", back
        // to its start URL.
        chat.load("$co/chat/5"); tap(m, "消息"); assertEquals("$co/chat", url(chat))
        // The first tap switches back to home; the second, on the shown tab, is expected to reload
        // it exactly once.
        tap(m, "首页"); tap(m, "首页"); assertEquals(1, shadowOf(home.web).reloadInvocations)
    }

    // job 4: 返回键先问弹层，再按 navBack 四种结果；navBack、tabBack 消息
    @Test fun back() {
        val m = T.main(); val home = m.pageNow()!!; val w = shadowOf(home.web)
        // Presses back, then answers the script the app evaluated with r, playing the page's
        // reply.
        fun back(p: WebPage, r: String) { m.onBackPressedDispatcher.onBackPressed(); shadowOf(p.web).lastEvaluatedJavascriptCallback.onReceiveValue(r) }
        // Two history entries give goBack somewhere to go.
        w.pushEntryToHistory("$co/"); w.pushEntryToHistory("$co/a")
        // With "true" the layer script is the last one run and no history step is taken; with
        // "false" the WebView goes back one entry.
        back(home, "true"); assertEquals(Rules.LAYER_JS, w.lastEvaluatedJavascript); assertEquals(0, w.goBackInvocations)
        back(home, "false"); assertEquals(1, w.goBackInvocations)
        home.load("$co/b"); T.msg(home, """{"t":"navBack"}"""); assertEquals("$co/", url(home))
        // A fresh AI page has no history, so a "false" reply is expected to return to the home
        // tab.
        tap(m, "AI"); back(m.pageNow()!!, "false"); assertEquals(home, m.pageNow())
        // tabBack from home is expected to bring back AI, the tab shown before.
        T.msg(home, """{"t":"tabBack"}"""); assertEquals(Rules.Tab.AI, m.pageNow()!!.tab)
        // A "null" reply on home, when the activity is not the task root, finishes it.
        tap(m, "首页"); shadowOf(m).setIsTaskRoot(false); back(home, "null"); assertTrue(m.isFinishing)
    }

    // job 5: 网关超预算就停；重试；出错层、自动重载；换一家公司
    @Test fun errors() {
        val m = T.main(); val p = m.pageNow()!!
        shadowOf(p.web).pushEntryToHistory("$co/g")
        // Eleven gateway errors for the same URL are expected to show the attempt-0 retry text in
        // its gateway form.
        repeat(11) { wc(p).onReceivedHttpError(p.web, req("$co/g"), WebResourceResponse(null, null, 502, "Bad Gateway", null, null)) }
        assertTrue(shown(m).contains(Rules.retryText(0, true)))
        // After a minute of looper time the last load is still the start URL, so no automatic
        // reload ran.
        idle(60000); assertEquals("$co/", url(p))
        // The retry button loads "$co/g", the URL that failed.
        tap(m, "重试"); assertEquals("$co/g", url(p))
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        wc(p).onReceivedError(p.web, req("$co/y"), object : WebResourceError() {
            override fun getErrorCode() = -2; override fun getDescription() = "dns" })
        assertTrue(shown(m).contains(Rules.retryText(1)))
        // Nothing loads at once; after retryDelay(0) of looper time, the failed "$co/y" is loaded
        // automatically.
        assertEquals("$co/g", url(p)); idle(Rules.retryDelay(0)); assertEquals("$co/y", url(p))
        tap(m, "换一家公司"); went(m, EnterActivity::class.java)
    }

    // job 6: 渲染进程没了：换新页，记进 CrashLog
    @Test fun renderer() {
        val m = T.main(); val p = m.pageNow()!!
        // Returning true tells WebView the app has handled the lost renderer; with false the app
        // process would be killed.
        assertTrue(wc(p).onRenderProcessGone(p.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }))
        val n = m.pageNow()!!
        // The replacement is a new home-tab page attached to a parent, and the dead WebView has
        // been destroyed.
        assertTrue(n !== p && n.tab == Rules.Tab.HOME && shadowOf(p.web).wasDestroyCalled() && n.web.parent != null)
        assertTrue(CrashLog.pending(m).toString().contains("\"kind\":\"renderer\""))
    }

    // job 7: 外站、账号页、https 下载、blob 分享
    @Test fun links() {
        val m = T.main(); val p = m.pageNow()!!; val s = shadowOf(m)
        // An off-site URL returns true, meaning the app takes it, and opens it with ACTION_VIEW.
        assertTrue(wc(p).shouldOverrideUrlLoading(p.web, req("https://other.example/x")))
        assertEquals(Intent.ACTION_VIEW to "https://other.example/x", s.nextStartedActivity.let { it.action to it.dataString })
        // Account pages on the bare platform host open AccountActivity instead of loading in the
        // page.
        assertTrue(wc(p).shouldOverrideUrlLoading(p.web, req("https://platform.example/account/me")))
        went(m, AccountActivity::class.java)
        // A same-origin URL returns false, so the WebView loads it itself.
        assertFalse(wc(p).shouldOverrideUrlLoading(p.web, req("$co/a")))
        val wt = p.web.WebViewTransport()
        // The Message's obj must be a WebViewTransport; the app is expected to put a new WebView
        // in it and return true.
        assertTrue(shadowOf(p.web).webChromeClient.onCreateWindow(p.web, false, true, android.os.Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = wt }))
        shadowOf(wt.webView).webViewClient.shouldOverrideUrlLoading(wt.webView, req("$co/pop"))
        // The popup's first navigation is loaded into the main page and the popup WebView is
        // destroyed.
        assertEquals("$co/pop", url(p)); assertTrue(shadowOf(wt.webView).wasDestroyCalled())
        shadowOf(p.web).downloadListener.onDownloadStart("$co/f.pdf", "ua", null, "application/pdf", 9)
        // The download is handed to DownloadManager, and the shadow counts the enqueued requests.
        assertEquals(1, shadowOf(m.getSystemService(DownloadManager::class.java)).requestCount)
        T.msg(p, """{"t":"blob","name":"a.txt","data":"aGk="}""")
        // The started intent wraps the share intent in EXTRA_INTENT, as Intent.createChooser does;
        // its stream is a content URI for the file written under cacheDir/share.
        val i = s.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://ai.selrano.app.files/share/a.txt", i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("hi", File(m.cacheDir, "share/a.txt").readText())
    }

    // job 10: 状态栏样式随前台页
    @Test fun bars() {
        val m = T.main(); val c = WindowCompat.getInsetsController(m.window, m.window.decorView)
        // One flag for each of three things: a black status bar colour, the light-appearance flag
        // off, and status bars not requested visible.
        fun dark() = listOf(m.window.statusBarColor == Color.BLACK, !c.isAppearanceLightStatusBars,
            m.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() == 0)
        T.msg(m.pageNow()!!, """{"t":"bar","show":false,"dark":true}"""); assertEquals(listOf(true, true, true), dark())
        tap(m, "待办"); assertEquals(listOf(false, false, false), dark())
        // The home page's style is kept and applied again when it comes back to front.
        tap(m, "首页"); assertEquals(listOf(true, true, true), dark())
    }

    // job 28: 身份条；换公司：列出、切换、添加、移除、后台接听开关
    @Test fun phone() {
        // acme is set last, so it is current; beta is expected first in the dialog.
        Companies.setCurrent(T.app, "https://beta.platform.example"); Companies.setCurrent(T.app, co)
        // The controller is kept so that a later intent can be delivered with newIntent.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup(); val m = c.get()
        val strip = views(m.window.decorView).filterIsInstance<TextView>()[0]
        T.msg(m.pageNow()!!, """{"t":"phone","name":"张三","code":"A1"}""")
        // The strip shows the host without its scheme, together with the name and code the page
        // sent.
        assertEquals(listOf(Rules.nowText("acme.platform.example", "张三", "A1")), shown(m).take(1))
        // Each pick reopens the dialog, so the index refers to the list as it stands at that
        // moment.
        fun pick(i: Int) { strip.performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i) }
        strip.performClick()
        assertEquals(listOf("beta.platform.example", "✓ acme.platform.example", "添加公司", "移除当前公司", "后台接听来电：开（点此关）"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        // The last item switches background call answering, read back through Listen.on; two picks
        // leave it on again.
        pick(4); assertFalse(Listen.on(m)); pick(4); assertTrue(Listen.on(m))
        // Switching companies loads the chosen origin with a trailing slash.
        pick(0); assertEquals("https://beta.platform.example/", url(m.pageNow()))
        pick(2); val e = Robolectric.buildActivity(EnterActivity::class.java, shadowOf(m).nextStartedActivity).setup().get()
        // The enter screen's result goes back into the running MainActivity through newIntent, not
        // into a new instance.
        tap(e, "填完整网址"); go(e, "gamma.platform.example"); c.newIntent(shadowOf(e).nextStartedActivity)
        assertEquals("https://gamma.platform.example/", url(m.pageNow()))
        // With three companies listed, index 4 is now the remove-current entry, so gamma is
        // removed and the page moves to beta.
        pick(4); assertEquals("https://beta.platform.example/", url(m.pageNow()))
        // Each removal shortens the list by one, so remove-current sits at index 3 and then 2;
        // removing the last company opens EnterActivity and leaves the list empty.
        pick(3); pick(2); went(m, EnterActivity::class.java); assertTrue(m.isFinishing && Companies.list(m).isEmpty())
    }

    // job 29: 推荐码带上、记下；进公司交主屏；其余交系统
    @Test fun account() {
        // The stored referral code is expected as a ref query parameter on the first account URL.
        Ref.set(T.app, "ABCD")
        val a = Robolectric.buildActivity(AccountActivity::class.java,
            Intent(T.app, AccountActivity::class.java).putExtra("url", "https://platform.example/account")).setup().get()
        val web = views(a.window.decorView).filterIsInstance<WebView>()[0]; val c = shadowOf(web).webViewClient
        assertEquals("https://platform.example/account?ref=ABCD", shadowOf(web).lastLoadedUrl)
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://platform.example/account/x")))
        // A /r/ link is stored in upper case, "wxyz9" becoming "WXYZ9", and is also opened outside
        // with ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://platform.example/r/wxyz9")))
        assertEquals("WXYZ9", Ref.get(a)); assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        val u = "https://beta.platform.example/login/enter?t=1"
        // A company's login-enter link makes that origin current and hands the full URL, query
        // included, to MainActivity as its first page.
        assertTrue(c.shouldOverrideUrlLoading(web, req(u)))
        assertEquals("https://beta.platform.example", Companies.current(a))
        assertEquals(u, url(Robolectric.buildActivity(MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get().pageNow()))
    }
}
