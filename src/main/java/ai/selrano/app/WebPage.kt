/*
 * Wraps one WebView as a tab page, setting up its settings, cookies and user agent, and for a
 * trusted company host it injects a startup capability object and a message listener that feeds
 * onMessage. The WebViewClient filters main-frame navigation: company URLs stay inside, account
 * pages go to AccountActivity, and everything else goes to the host. Load failures pass through
 * retry(), where retryGen cancels stale delayed reloads and retryWaiting holds a reload back until
 * resumed() runs while the activity is hidden. Events to the page go out through event(), and
 * deliver() queues them in pending until onPageFinished sets ready and flushes the queue. When the
 * renderer is lost, the page reports it to the host and returns true so the app keeps running.
 */
package ai.selrano.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面壳：一个 WebView 连同它的设置、Cookie、权限、错误重试、JS 能力目录和
 * App⇄页面事件。渲染进程没了，壳还在。
 */
@SuppressLint("SetJavaScriptEnabled")
class WebPage(
    val host: MainActivity,
    val company: String,                    // 公司站点地址
    val tab: Rules.Tab,
    first: String? = null,                  // 首次加载的页，空则开页签根路径
) {
    val web = WebView(host)
    /**
     * Lowercased so comparisons with message, permission and request hosts ignore case.
     */
    private val companyHost = Uri.parse(company).host?.lowercase().orEmpty()
    /**
     * Gates WebAuthn, the injected info script, the message listener and media permission grants.
     */
    private val trusted = Rules.trusted(companyHost)  // 可信域才给桥
    /**
     * False from onPageStarted until onPageFinished; deliver() queues while it is false.
     */
    private var ready = false
    /**
     * Events held back while the page loads, sent in arrival order and then cleared.
     */
    private val pending = ArrayList<JSONObject>()
    /**
     * Last path seen by doUpdateVisitedHistory, kept to detect the move away from /login.
     */
    private var lastPath = ""
    private var fromLogin = false

    var wantsBarsHidden = false   // 网页要求的状态栏样式
    var wantsDark = false
    /**
     * Set by main-frame error callbacks and cleared on every page start; onPageFinished keeps
     * retry state while it is true.
     */
    var failed = false
        private set
    private var retryN = 0            // 当前网址连续重试第几次（换网址清零）
    /**
     * URL under automatic retry; while it is non-null, onPageStarted leaves the error view
     * showing.
     */
    private var retryUrl: String? = null
    private val later = Handler(Looper.getMainLooper())
    private var retryGen = 0          // 代号：作废旧的定时重载
    private var retryWaiting: String? = null   // 不在前台时记下的待重试网址，resumed() 再拉
    // 网关失败计数：超出 Rules.gatewayStop 的预算就停，只等用户点重试
    private var gateN = 0
    /**
     * Milliseconds of the first gateway failure in the current run; the elapsed whole seconds
     * since then go to Rules.gatewayStop.
     */
    private var gateSince = 0L
    private val popups = ArrayList<WebView>()  // 还没跳转的弹窗，页拆掉时一并销毁

    init {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false   // 视频自动播
        // 页面在后台时渲染进程也不降权
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        // target=_blank 要能弹出，弹出的窗口在 onCreateWindow 里接住
        s.setSupportMultipleWindows(true)
        // Together with multiple-window support, this lets script-opened windows reach
        // onCreateWindow.
        s.javaScriptCanOpenWindowsAutomatically = true
        // 混合内容一律不放行
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Together with the next line, file: and content: URLs cannot be read by pages.
        s.allowFileAccess = false
        s.allowContentAccess = false
        // UA 末尾加上本 App 的后缀（空格分隔，不破坏原 UA）
        s.userAgentString = s.userAgentString + " " +
            Rules.uaSuffix("1.1.9", "site")
        Ring.rememberUa(host, s.userAgentString)
        CookieManager.getInstance().setAcceptCookie(true)
        // Cookies are accepted globally, but third-party cookies are off for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)

        val originOf = if (Rules.isUitest(company)) Rules.uitest!!.trimEnd('/') else ("https://$companyHost")
        if (trusted && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION))
            WebSettingsCompat.setWebAuthenticationSupport(s, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP)
        // 页面脚本开跑前先把 appInfo 放好：版本、渠道、能做的事、可用的 SSO
        if (trusted && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The capability list is fixed names, plus scanDoc when host.canScanDoc and wxlink
            // when the installed check passes, with the two update entries last; its JSON text is
            // pasted straight into the script.
            val can = JSONArray(listOf("token","call","badge","tabs","sso","shell","bio",
                "acct","share","crash","tabBack","barDark","speaker","navBack","callBack","front",
                "audio","callPill","ring","ringTone","tones") +
                (if (host.canScanDoc) listOf("scanDoc") else emptyList()) +
                (if (WeChat.installed(host)) listOf("wxlink") else emptyList()) +
                listOf("update","updateNow"))
            val sso = JSONArray(Sso.provs(host))
            WebViewCompat.addDocumentStartJavaScript(web,
                "window.hzAppInfo={os:'android',ver:'1.1.9'," +
                "code:137,chan:'site'," +
                "can:$can,sso:$sso};", setOf(originOf))
        }
        // 页面发来的消息：只收本公司域、主框架、https（或 uitest）
        if (trusted && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Messages count only from the main frame of the company host over https or uitest;
            // others are dropped, and null data becomes a string that fails parsing in onMessage.
            WebViewCompat.addWebMessageListener(web, "hzAppNative", setOf(originOf)) { _, msg, src, main, _ ->
                if (main && src.host?.lowercase() == companyHost &&
                    (src.scheme == "https" || Rules.isUitest(src.toString()))) onMessage(msg.data ?: "")
            }
        }

        web.webViewClient = object : WebViewClient() {
            // 只管主框架：公司域内放行；其余自家账号页开 Account；外链和非网页协议交系统。
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url.toString()
                val scheme = request.url.scheme?.lowercase().orEmpty()
                // Subframes return false before any check, so iframes navigate without filtering.
                if (!request.isForMainFrame) return false
                // Account pages are checked only for https URLs outside the company site.
                if (scheme == "https" && !Rules.openInside(u, company) && Rules.isAccount(u)) {
                    AccountActivity.open(host, u); return true
                }
                // Any other off-site http or https link leaves the app.
                if ((scheme == "https" || scheme == "http") && !Rules.openInside(u, company)) {
                    host.openOutside(request.url); return true
                }
                // Non-web schemes such as tel: or mailto: go outside; about, blob and data stay in
                // the WebView.
                if (scheme != "https" && scheme != "http" && scheme != "about" && scheme != "blob" && scheme != "data") {
                    host.openOutside(request.url); return true
                }
                return false
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each new load resets both flags, so deliver() queues again until this load
                // finishes.
                failed = false; ready = false
                if (retryUrl == null) host.hideError(this@WebPage)
            }
            override fun onPageFinished(view: WebView, url: String?) {
                ready = true
                // Only a load without errors resets retry counters and the gateway count and hides
                // the error view.
                if (!failed) {
                    retryN = 0; retryUrl = null; gateN = 0
                    host.hideError(this@WebPage)
                }
                // A fresh document starts unaware of being in the background, so it is told again
                // on each load.
                if (!host.isFront(this@WebPage)) event(JSONObject().put("t","front").put("on",false))
                // The host hears of navigation once ready is set; queued events are then copied,
                // cleared and sent in order.
                host.navChanged(this@WebPage)
                // 页面就绪前攒下的事件，这时补发
                val list = pending.toList(); pending.clear(); for (d in list) event(d)
            }
            // 站内跳转（SPA）不触发 onPageFinished，在这里跟路径。
            // 离开登录页：记一次性标记，由 takeFromLogin() 取走。
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // A null URL yields an empty path.
                val p = Uri.parse(url ?: "").path ?: ""
                // fromLogin is set only when the path changes, and is true only when leaving
                // /login: /login→/home sets it true, /home→/settings sets it false.
                if (p != lastPath) { fromLogin = lastPath == "/login"; lastPath = p }
                host.navChanged(this@WebPage)
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource errors never affect the error view.
                if (!request.isForMainFrame) return
                failed = true
                // Auto-retry needs a retryable code, a GET or HEAD method and an in-app URL;
                // anything else shows the error view without scheduling a reload.
                val u = request.url.toString()
                // 只对 GET/HEAD 的 App 内网址自动重试
                if (Rules.retryable(error.errorCode) && Rules.safeMethod(request.method) &&
                    Rules.openInside(u, company)) retry(u, false) else host.showError(this@WebPage)
            }
            // 网关错误：非 GET/HEAD 只亮手动重试；GET/HEAD 在预算内自动重载，超出就停，只亮手动重试。
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                // Only main-frame gateway statuses, as Rules.gateway defines them, on company URLs
                // are counted.
                if (!request.isForMainFrame || !Rules.gateway(response.statusCode)) return
                val u = request.url.toString()
                if (!Rules.openInside(u, company)) return
                failed = true
                // Unsafe methods show the manual-retry text without touching the gateway counter.
                if (!Rules.safeMethod(request.method)) { host.showError(this@WebPage, Rules.retryText(0, true)); return }
                if (gateN == 0) gateSince = System.currentTimeMillis()
                // The counter is incremented before the check, and elapsed time uses integer
                // division, so 2500 ms counts as 2 seconds.
                if (Rules.gatewayStop(++gateN, (System.currentTimeMillis() - gateSince) / 1000)) {
                    // Stopping resets the count, bumps retryGen so any queued reload exits, and
                    // clears retryUrl so the next page start can hide the error.
                    gateN = 0; retryGen++; retryUrl = null
                    host.showError(this@WebPage, Rules.retryText(0, true)); return
                }
                retry(request.url.toString(), true)
            }
            // 渲染器进程没了：页面这块没了、壳活着。返回 true = 我们接住了，App 不崩。
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // 记进错误台账
                try { CrashLog.add(host, "renderer", "页签 ${tab.name} 的网页那一块" +
                    (if (detail.didCrash()) "崩了" else "被系统收回") + "（${view.url.orEmpty()}）") } catch (_: Throwable) {}
                // Returning true marks the loss as handled; host.rendererGone decides how the page
                // recovers.
                host.rendererGone(this@WebPage, detail.didCrash()); return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // 1×1 的空视频封面
            override fun getDefaultVideoPoster(): Bitmap =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            // 媒体权限只给本公司可信域（https 或 uitest），其余拒绝
            override fun onPermissionRequest(request: PermissionRequest) {
                // r is true for an https origin or a uitest origin.
                val r = request.origin.scheme == "https" || Rules.isUitest(request.origin.toString())
                val originOk = r && request.origin.host?.lowercase() == this@WebPage.companyHost &&
                    this@WebPage.trusted
                // Which media resources are granted is left to host.grantMedia.
                if (originOk) host.grantMedia(request) else request.deny()
            }
            // <input type=file> 交给宿主选文件
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean =
                host.chooseFiles(cb, p)
            // target="_blank"：站内 https 在本页打开，其余交系统
            override fun onCreateWindow(v: WebView, dialog: Boolean, gesture: Boolean, msg: Message): Boolean {
                // The popup gets a throwaway WebView. Its first navigation is routed into this
                // page or outside, and then it is destroyed; one that never navigates goes with the page.
                val tmp = WebView(host); popups.add(tmp)
                // Only the popup's first navigation matters; it is redirected and the popup is
                // discarded.
                tmp.webViewClient = object : WebViewClient() {
                    @Suppress("OVERRIDE_DEPRECATION")
                    override fun shouldOverrideUrlLoading(w: WebView, r: WebResourceRequest): Boolean {
                        val u = r.url.toString()
                        // An in-app URL over https or uitest loads in this page's WebView; an
                        // in-app non-https URL goes outside like any foreign one.
                        if (Rules.openInside(u, company) && (r.url.scheme == "https" || Rules.isUitest(u))) web.loadUrl(u) else host.openOutside(r.url)
                        // Returning true stops the popup's own load before it is destroyed and
                        // dropped from popups.
                        popups.remove(tmp); tmp.destroy(); return true
                    }
                }
                (msg.obj as WebView.WebViewTransport).webView = tmp
                // The transport hands tmp to the opener, and sendToTarget completes the window
                // creation.
                msg.sendToTarget(); return true
            }
        }
        web.setDownloadListener { url, ua, cd, mime, _ ->
            download(url, ua, cd, mime)
        }
        // Initial URL is first, or the company URL with its path replaced by tab.path; load()
        // ignores anything outside.
        load(first ?: Uri.parse(company).buildUpon().path(tab.path).build().toString())
    }

    // ── 重试 ──────────────────────────────────────────────────────────────

    private fun retry(u: String, updating: Boolean) {
        // A new URL restarts the count, and repeated failures on the same URL keep counting.
        if (retryUrl != u) { retryUrl = u; retryN = 0 }
        // The delay uses the count before the increment and the text uses the count after it: the
        // first failure gives retryText(1, …) and retryDelay(0).
        val n = retryN
        retryN = n + 1
        host.showError(this, Rules.retryText(retryN, updating))
        // Any later retry, retryNow or gateway stop bumps retryGen, so this callback finds a
        // mismatch and does nothing.
        val gen = ++retryGen
        later.postDelayed({
            if (gen != retryGen) return@postDelayed
            // 不在前台先记下，回前台由 resumed() 再拉
            if (!MainActivity.visible) { retryWaiting = u; return@postDelayed }
            web.loadUrl(u)
        }, Rules.retryDelay(n))
    }

    /**
     * Call on return to the foreground; a deferred URL is consumed once.
     */
    fun resumed() {
        val u = retryWaiting ?: return
        retryWaiting = null
        web.loadUrl(u)
    }

    /**
     * Manual retry cancels any queued reload, resets the count and reloads retryUrl or the current
     * URL if in-app, otherwise plain reload.
     */
    fun retryNow() {
        retryGen++
        val u = retryUrl ?: web.url
        retryN = 0
        if (u != null && Rules.openInside(u, company)) web.loadUrl(u) else web.reload()
    }

    // ── 导航 ──────────────────────────────────────────────────────────────

    /** 只加载 App 内的网址 */
    fun load(url: String) {
        // URLs outside the company site are silently ignored.
        if (Rules.openInside(url, company)) web.loadUrl(url)
    }

    /**
     * Exact path match, so /login/ or /login/x do not count.
     */
    fun onLogin(): Boolean = Uri.parse(web.url ?: "").path == "/login"

    /**
     * Read-and-clear, so each exit from /login is reported once.
     */
    fun takeFromLogin(): Boolean {
        val f = fromLogin
        fromLogin = false
        return f
    }

    /**
     * True for a root or empty path with a loaded URL; before the first load the URL is null and
     * this is false.
     */
    fun atHome(): Boolean {
        val p = Uri.parse(web.url ?: "").path ?: ""
        return (p == "/" || p.isEmpty()) && web.url != null
    }

    fun reloadRoot() {
        load(Uri.parse(company).buildUpon().path(tab.path).build().toString())
    }

    private fun download(url: String, ua: String?, disp: String?, mime: String?) {
        // File name is guessed from the URL, Content-Disposition and MIME type.
        val name = URLUtil.guessFileName(url, disp, mime)
        // blob:（前端生成的文件）让页面 JS 读成 base64 用 postMessage 交上来（DownloadManager 不认 blob:）
        if (url.startsWith("blob:")) {
            // The page fetches the blob itself, reads it as a data URL, strips everything up to
            // the first comma and posts it as a 'blob' message; JSONObject.quote makes the URL and
            // name safe JS string literals, and nothing is posted when the listener was not
            // installed.
            val js = """(function(){fetch(${JSONObject.quote(url)}).then(function(r){return r.blob();}).then(function(b){var f=new FileReader();
                f.onload=function(){var s=String(f.result);window.hzAppNative&&hzAppNative.postMessage(JSON.stringify({t:'blob',name:${JSONObject.quote(name)},data:s.substring(s.indexOf(',')+1)}));};
                f.readAsDataURL(b);});})();"""
            web.evaluateJavascript(js, null)
            return
        }
        // App 内 https 直给下载器，其余交系统
        if (Rules.openInside(url, company) && url.startsWith("https://")) {
            // Only in-app https downloads reach DownloadManager.
            val req = DownloadManager.Request(Uri.parse(url))
            // 带上登录 Cookie 和 UA
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
            // The page's UA is used when given, otherwise this WebView's full UA string.
            req.addRequestHeader("User-Agent", ua ?: web.settings.userAgentString)
            req.setMimeType(mime)
            req.setTitle(name)
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saved under public Downloads with the guessed name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            try {
                // An enqueue failure shows a toast instead of propagating.
                host.getSystemService(DownloadManager::class.java).enqueue(req)
                host.toast("开始下载：$name（下好了在通知栏）")
            } catch (_: Exception) { host.toast("下载没成功，请再试一次") }
        } else host.openOutside(Uri.parse(url))
    }

    // ── App → 页面 原子事件 ──────────────────────────────────────────────

    /** 页面还没就绪就先攒着，onPageFinished 时补发 */
    fun deliver(d: JSONObject) {
        // event() skips this queue and sends immediately.
        if (ready) event(d) else pending.add(d)
    }

    fun event(d: JSONObject) {
        // JSON text is valid JS, so d is inlined as an object literal and pages read it from
        // detail on the window 'hzapp' event.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('hzapp',{detail:$d}));", null)
    }

    fun sendCrashes() {
        // The list is handed out only while CrashLog.handedOut is false; an empty list leaves the
        // flag unset, so a later call can still send.
        if (!CrashLog.handedOut) {
            val list = CrashLog.pending(host)
            if (list.length() > 0) {
                CrashLog.handedOut = true
                event(JSONObject().put("t", "crashes").put("list", list))
            }
        }
    }

    fun sendToken() {
        // Without a push token, nothing is sent.
        val token = Push.token ?: return
        event(JSONObject().put("t", "token").put("token", token).put("ver", "1.1.9"))
    }

    // ── 原生→分享表 ─────────────────────────────────────────────────
    fun shareFile(f: File, mime: String) {
        // A content URI is created for f under the package name plus ".files".
        val uri = FileProvider.getUriForFile(host, host.packageName + ".files", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)  // 收件 App 凭链接才读得到
        }
        // The chooser is titled with the file name.
        host.startActivity(Intent.createChooser(send, f.name))
    }

    /** 把文件列表交还给页面；出错时带上 error。 */
    fun docs(files: List<String>, error: String? = null) {
        // An error key is added only when error is non-null.
        event(JSONObject().put("t", "docs").put("files", JSONArray(files)).apply {
            if (error != null) put("error", error)
        })
    }

    fun view(): View = web

    /** 拆掉本页，连同没跳转过的弹窗。 */
    fun destroy() { popups.forEach { it.destroy() }; popups.clear(); web.destroy() }

    /**
     * Includes the suffix appended at setup.
     */
    fun userAgent(): String = web.settings.userAgentString

    // ── 页面 → App ───────────────────────────────────────────────────────

    private fun onMessage(raw: String) {
        // Malformed JSON is ignored, and an unknown or missing t matches no branch.
        val m = try { JSONObject(raw) } catch (_: Exception) { return }
        when (m.optString("t")) {
            "speaker" -> host.speaker(m.optBoolean("on", true))
            "tabBack" -> host.tabBack()
            "callState" -> host.callState(m.optBoolean("on"), m.optBoolean("video"),
                m.optBoolean("ear", true), m.optDouble("since", 0.0), this)
            "update" -> host.update(this, m)
            "bar" -> host.setBars(m.optBoolean("show", true), this, m.optBoolean("dark", false))
            "bio" -> host.bio(this, m.optString("why"))
            "sso" -> host.sso(this, m)
            "blob" -> host.saveBlob(m.optString("name", "文件"), m.optString("data"))
            "call" -> host.setCall(m.optBoolean("on"), m.optBoolean("video"), this)
            "ring" -> host.ring(m.optBoolean("on"))
            "scan" -> host.openScan()
            "audio" -> host.audio(m.optString("want"), m.optBoolean("tap"), this)
            "badge" -> {
                // A tabs object takes precedence, and only when it is absent is the single count n
                // used.
                val tabs = m.optJSONObject("tabs")
                if (tabs != null) host.setTabs(tabs) else host.setBadge(m.optInt("n"))
            }
            "phone" -> host.phone(this, m.optString("k"), m.optString("name"),
                m.optString("code"), m.optString("url"))
            "share" -> host.shareText(m.optString("text"))
            "tones" -> Tones.save(host, m.optString("ring"), m.optString("msg"))
            "needToken" -> {
                // Order: notification prompt, token, crash list, then host.listen().
                host.askNotifyOnce()
                sendToken()
                sendCrashes()
                host.listen()
            }
            "navBack" -> host.navBack(this)
            "wxshare" -> host.wxShare(m.optString("text"))
            "crashSent" -> CrashLog.sent(host, m.optInt("n"))
            "scanDoc" -> host.scanDoc(this)
        }
    }

    companion object {
        /**
         * NO_WRAP keeps the output on one line with no newlines.
         */
        fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
