/*
 * Holds pure decision helpers for a web shell. They normalize company addresses into https
 * origins, decide which links stay inside the shell, map page paths to bottom tabs and back-key
 * moves, route scanned text, vet update downloads, pick call audio routes and file-picker kinds,
 * and time retries. Most link checks go through sameSite, which compares the scheme, the
 * lowercased host and the port, with a missing port counted as 443. The two @Volatile properties
 * keep fixed values because their setters discard whatever is assigned.
 */
package ai.selrano.app

/**
 * 壳的判断逻辑全在这里——只读传进来的数据、不碰任何平台 API。
 * 传进来的公司地址都经过 origin()，从这之后只有规范 origin。
 */
object Rules {

    // ---- 公司短号 ----
    private val CODE = Regex("[a-z0-9]{3,20}")

    /**
     * The input is trimmed and lowercased, then matched whole against 3–20 letters or digits. For
     * example " AbC12 " passes, and "ab" and "a-b1" fail.
     */
    fun isCode(raw: String): Boolean = CODE.matches(raw.trim().lowercase())

    // ---- origin：把用户输入收成规范的 https origin ----
    private val HOST = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")

    fun origin(raw: String): String? {
        val t = raw.trim()
        if (t.isEmpty() || t.any { it.code > 127 }) return null
        val bare = if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(t)) t else "https://$t"
        val u = try { java.net.URI(bare) } catch (e: Exception) { return null }
        // java.net.URI leaves host null when the authority cannot be parsed as a server name, for
        // example when it contains an underscore. Such input yields null.
        val host = u.host?.lowercase() ?: return null
        if (u.scheme?.lowercase() != "https" || u.userInfo != null) return null
        if (!host.contains('.') || host.startsWith('.') || host.endsWith('.')) return null
        if (!HOST.matches(host)) return null
        return if (u.port > 0 && u.port != 443) "https://$host:${u.port}" else "https://$host"
    }

    // 平台自己的域（短号入口）。
    const val PLAT = "https://platform.example"
    const val PLAT_HOST = "platform.example"
    const val CO_DOMAIN = "platform.example"

    // 设值被忽略：平台地址恒为 PLAT。
    @Volatile
    var platApi: String = PLAT
        set(v) { field = PLAT }

    /** 短号 → 公司入口（直接走它自己的二级域，不经平台跳转）。 */
    fun originOf(code: String): String? =
        if (isCode(code)) "https://${code.trim().lowercase()}.platform.example" else null

    // ---- uitest 放行（单点收口）----
    // 设值被忽略：uitest 恒为 null，只放行平台域下的 host。
    @Volatile
    var uitest: String? = null
        set(v) { field = null }

    /**
     * The suffix check needs a leading dot. "a.platform.example" passes, but the bare
     * "platform.example" does not, and a null host is false.
     */
    fun trusted(host: String?): Boolean =
        host != null && (uitest != null && host.lowercase() == hostOf(uitest)
            || host.lowercase().endsWith(".$CO_DOMAIN"))
    private fun hostOf(u: String?): String? =
        u?.let { try { java.net.URI(it).host?.lowercase() } catch (e: Exception) { null } }
    /** uitest 放行目标：scheme+host+port 三元组完整比对。 */
    fun isUitest(url: String?): Boolean {
        // The URL and the uitest value are compared on raw ports, so an omitted port (-1) does not
        // equal an explicit 443.
        val ut = uitest ?: return false
        url ?: return false
        return try {
            val u = java.net.URI(url); val t = java.net.URI(ut)
            u.scheme?.lowercase() == t.scheme?.lowercase() &&
                u.host?.lowercase() == t.host?.lowercase() && u.port == t.port
        } catch (e: Exception) { false }
    }

    /** 现在的「身份条」显示什么。 */
    fun nowText(host: String, name: String, code: String): String {
        // Name and code are joined without a separator. ("a.com","","") gives "a.com",
        // ("a.com","Acme","") gives "Acme", and ("a.com","","X1") gives "a.comX1".
        val nm = name.trim(); val co = code.trim()
        if (nm.isEmpty() && co.isEmpty()) return host
        if (co.isEmpty()) return nm
        return "${nm.ifEmpty { host }}$co"
    }

    /** 一个 URL 是不是落在同一家公司（https，host 与 port 全等）。 */
    fun sameSite(url: String?, company: String): Boolean {
        url ?: return false
        if (isUitest(url) && isUitest(company)) return true          // 测试入口同址白名单
        return try {
            val u = java.net.URI(url)
            val c = java.net.URI(company)
            if (u.scheme?.lowercase() != "https") return false
            u.host?.lowercase() == c.host?.lowercase() &&
                (if (u.port > 0) u.port else 443) == (if (c.port > 0) c.port else 443)
        } catch (e: Exception) { false }
    }

    /** 内置正文哪些链接在壳内开，哪些交系统。
     *  blob:/data:/about: 一律在壳内开，其余只放同站。 */
    fun openInside(url: String, company: String): Boolean {
        // The scheme is the text before the first ':'. A string without a colon is treated whole
        // as the scheme and then falls through to sameSite.
        val scheme = url.substringBefore(':').lowercase()
        if (scheme == "blob" || scheme == "data" || scheme == "about") return true
        return sameSite(url, company)
    }

    /** 链接属于哪家公司（列表里第一个同站的），没有就空。 */
    fun companyFor(url: String, list: List<String>): String? =
        list.firstOrNull { sameSite(url, it) }

    // ---- 底栏 ----
    enum class Tab(val path: String) {
        /**
         * Each path is the tab's root page, the exact value isRoot compares against.
         */
        CHAT("/chat"), AI("/ai"), HOME("/"), TODO("/approvals"), ME("/app/me");
    }

    /**
     * Only these exact lowercase keys resolve; any other key returns null.
     */
    fun tabNamed(k: String): Tab? = mapOf(
        "chat" to Tab.CHAT, "ai" to Tab.AI, "home" to Tab.HOME, "todo" to Tab.TODO, "me" to Tab.ME,
    )[k]

    fun tabFor(path: String, kind: String? = null): Tab = when {
        kind == "call" || kind == "chat" || path.startsWith("/chat") -> Tab.CHAT
        path == "/ai" || path.startsWith("/ai/") || path.startsWith("/xchat") -> Tab.AI
        path == "/" || path.isEmpty() -> Tab.HOME
        path == "/app/me" -> Tab.ME
        else -> Tab.TODO
    }

    /** 这个页面是不是这枚 tab 下的「一级页」（回到顶 = 到头，按退出）。 */
    fun isRoot(path: String, tab: Tab): Boolean =
        (path.ifEmpty { "/" }) == tab.path

    /** 顶栏扫一扫的分流：登录码、同站链接、其余交扫一扫页。 */
    fun scanTarget(text: String, company: String): String? {
        // Blank text gives null, so the caller has nothing to open.
        val t = text.trim()
        if (t.isEmpty()) return null
        val base = company.trimEnd('/')
        // A same-site login link takes the first c= parameter from the raw query, decodes it, cuts
        // it to 64 characters, re-encodes it and sends it to /app/login/ok. For example
        // "…/app/login?x=1&c=ab%20c" becomes "…/app/login/ok?c=ab+c".
        if (sameSite(t, company)) {
            val u = try { java.net.URI(t) } catch (e: Exception) { null }
            if (u != null && u.path == "/app/login") {
                val tok = (u.rawQuery ?: "").split("&").firstOrNull { it.startsWith("c=") }?.removePrefix("c=") ?: ""
                return base + "/app/login/ok?c=" + java.net.URLEncoder.encode(java.net.URLDecoder.decode(tok, "UTF-8").take(64), "UTF-8")
            }
            // Any other same-site link that parses is opened as it is.
            if (u != null) return t            // 同站链接：直接去
        }
        // All other text is cut to 500 characters and form-encoded. The replace turns encoded
        // spaces into %20; a literal '+' is already %2B, so it is unaffected.
        return base + "/app/scan?q=" + java.net.URLEncoder.encode(t.take(500), "UTF-8").replace("+", "%20")
    }

    // ---- UA 尾缀 ----
    fun uaSuffix(version: String, chan: String): String =
        "$version (Android; ${if (chan == "site") "site" else "play"})"

    // ---- 平台域的链接：只认 https、默认端口、平台主域或 www ----
    private fun platUri(url: String): java.net.URI? {
        val u = try { java.net.URI(url) } catch (e: Exception) { return null }
        val h = u.host?.lowercase() ?: return null
        return when {
            u.scheme?.lowercase() != "https" -> null
            u.port != -1 && u.port != 443 -> null
            h == PLAT_HOST || h == "www.$PLAT_HOST" -> u
            else -> null
        }
    }

    const val UPDATE_PATH = "/desktop/phone/download"
    const val UPDATE_PAGE = "/desktop/phone"

    /** 更新检测裁决——服务器版 > 装着的才更新；0/负都不算。 */
    fun newer(remote: Int, mine: Int): Boolean = remote > 0 && mine > 0 && remote > mine

    /** 服务器返回的安装包路径能不能下（只认固定路径且同公司）。 */
    fun updateUrl(company: String, path: String?): String? {
        if (path != UPDATE_PATH) return null
        val out = company.trimEnd('/') + UPDATE_PATH
        return if (sameSite(out, company)) out else null
    }

    const val PRIVACY = "$PLAT/privacy"

    fun firstPageStays(isTaskRoot: Boolean): Boolean = isTaskRoot

    /**
     * An explicit request always asks. Otherwise it asks only when the user was never asked and
     * has not snoozed.
     */
    fun askUpdate(now: Boolean, asked: Boolean, snoozed: Boolean) = now || (!asked && !snoozed)

    fun withRef(url: String, code: String?): String {
        if (code.isNullOrEmpty()) return url
        val pre = url.substringBefore('?')
        val keep = if (url.contains('?'))
            url.substringAfter('?').split('&').filter { it.isNotEmpty() && !it.startsWith("ref=") }
        else emptyList()
        return pre + "?" + (keep + "ref=$code").joinToString("&")
    }
    const val ENTRANCE = "https://app.platform.example"
    private val REF = Regex("[A-Z0-9]{4,16}")
    private val SHA256 = Regex("[0-9a-f]{64}")

    /**
     * Only https entry links on a host that platUri rejects qualify. A platform host on a
     * non-default port therefore still counts.
     */
    fun isEnter(url: String): Boolean {
        val u = try { java.net.URI(url) } catch (e: Exception) { return false }
        return u.scheme?.lowercase() == "https" && u.host != null &&
            platUri(url) == null && (u.path == "/login/enter" || u.path == "/login/app")
    }

    /**
     * The path must be exactly two non-empty segments, "r" and a code. The code is uppercased
     * before the check, so "/r/ab12" gives "AB12", while "/r/ab12/x" gives null.
     */
    fun refCode(url: String): String? {
        val p = (platUri(url)?.path ?: return null).split('/').filter { it.isNotEmpty() }
        if (p.size != 2 || p[0] != "r") return null
        val c = p[1].uppercase()
        return if (REF.matches(c)) c else null
    }

    /**
     * "/account" and its subpaths match; "/accounts" does not.
     */
    fun isAccount(url: String): Boolean {
        val p = platUri(url)?.path ?: return false
        return p == "/account" || p.startsWith("/account/")
    }

    /**
     * Only exactly 64 lowercase hex characters pass.
     */
    fun isSha256(s: String?): Boolean = s != null && SHA256.matches(s)

    // ---- 通话外放路由 ----
    private val HEADSETS = listOf(3, 4, 22, 26, 7)  // 有线耳机/有线耳筒/USB/蓝牙LE/蓝牙SCO
    const val EARPIECE = 1; const val SPEAKER = 2
    val RING_BUZZ = longArrayOf(0L, 1000L, 1000L)

    /** 有耳机先走耳机；要扬声器（手动，或没有耳机）就走扬声器；都不在可用表里则空。 */
    fun route(speaker: Boolean, have: List<Int>, manual: Boolean = true): Int? {
        // The headset taken is the first HEADSETS entry present in have, in HEADSETS order. With
        // speaker=true and manual=false, a present headset beats the speaker. For example ([2,7],
        // auto) gives 7, while ([2,7], manual) gives 2.
        val hs = HEADSETS.firstOrNull { it in have }
        if (speaker && (manual || hs == null)) return if (SPEAKER in have) SPEAKER else null
        // Without a headset the wanted device must be available, otherwise the result is null. For
        // example speaker=false with have=[2] gives null.
        if (hs == null) {
            val t = if (speaker) SPEAKER else EARPIECE
            return if (t in have) t else null
        }
        return hs
    }
    fun isHeadset(t: Int) = t in HEADSETS || t == 8  // 8 = 蓝牙 A2DP

    /**
     * Type 8 is reported as "headset" through isHeadset, even though route never returns it.
     */
    fun routeName(type: Int?): String = when {
        type == null -> ""
        type == SPEAKER -> "speaker"
        type == EARPIECE -> "receiver"
        isHeadset(type) -> "headset"
        else -> ""
    }

    // ---- 各厂商的自启动设置页（包名 to 页面类名）----
    fun autoStartPages(maker: String): List<Pair<String, String>> = when (maker.lowercase()) {
        "oneplus", "realme", "oppo" -> listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity",
        )
        "huawei" -> listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        "xiaomi", "poco", "redmi" -> listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
        "iqoo", "vivo" -> listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        )
        "honor" -> listOf(
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        )
        "samsung" -> listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
        else -> emptyList()
    }

    /**
     * Honor shares Huawei's text. Unknown makers get the generic battery hint.
     */
    fun autoStartHint(maker: String): String = when (maker.lowercase()) {
        "oneplus", "realme", "oppo" -> "在「自启动管理」里打开 示例助手；再到「耗电管理」里允许后台运行。"
        "huawei", "honor" -> "在「应用启动管理」里找到 示例助手，关掉「自动管理」，把「允许自启动」「允许后台活动」都打开。"
        "xiaomi", "poco", "redmi" -> "在「自启动管理」里打开 示例助手；再到「省电策略」选「无限制」。"
        "iqoo", "vivo" -> "在「后台高耗电」或「自启动」里打开 示例助手。"
        "samsung" -> "在「电池」里把 示例助手 设成「不受限制」。"
        else -> "在手机设置的「电池」里把 示例助手 设成「不限制」或「允许后台运行」。"
    }

    // ---- 连不上时的重试 ----
    private val RETRY = longArrayOf(2000, 5000, 10000, 30000)

    /**
     * The attempt is clamped into the table, so a negative attempt waits 2000 ms and attempt 9
     * waits 30000 ms.
     */
    fun retryDelay(attempt: Int): Long = RETRY[attempt.coerceIn(0, RETRY.size - 1)]

    /** 只有 GET/HEAD（或没写方法）才能自动重发。 */
    fun safeMethod(m: String?): Boolean {
        // A null method is treated as GET, and an empty string is also allowed.
        val s = (m ?: "GET").uppercase()
        return s.isEmpty() || s == "GET" || s == "HEAD"
    }

    /**
     * Only the listed negative codes block a retry; every other code, including HTTP statuses,
     * returns true.
     */
    fun retryable(code: Int): Boolean = code !in listOf(-12, -10, -13, -14, -16)

    /**
     * Attempt 0 tells the user to retry; later attempts show the running attempt number.
     */
    fun retryText(attempt: Int, updating: Boolean = false): String {
        if (updating) {
            return if (attempt == 0) "系统正在更新，请稍后点「重试」" else "系统正在更新，马上好…"
        }
        if (attempt == 0) return "连不上公司系统\n请检查网络，或换一家公司"
        return "连不上公司系统，正在自己重试（第 $attempt 次）…\n请检查网络，或换一家公司"
    }

    // ---- 返回键 ----
    fun isCallPath(p: String): Boolean = p.startsWith("/chat/call/") || p.startsWith("/xchat/call/")

    /**
     * Only the first non-empty path segment is checked. "/login/x" is true, "/loginx" is false,
     * and "" is false.
     */
    fun isAuthPath(p: String): Boolean =
        (p.split('/').firstOrNull { it.isNotEmpty() } ?: "") in setOf("login", "signup", "password", "reset")

    /** 返回键该怎么走：原地不动、切回上个 tab、回到一级页，或在历史里退几步。 */
    fun navBack(tab: Tab, path: String, history: List<String>): NavBack {
        // Empty, auth and call pages keep the back key from leaving.
        if (path.isEmpty() || isAuthPath(path) || isCallPath(path)) return NavBack.Stay
        // At a tab root, only the AI tab switches back to the previous tab; other roots stay.
        if (isRoot(path, tab)) return if (tab == Tab.AI) NavBack.TabBack else NavBack.Stay
        if (history.any { isRoot(it, tab) }) {
            var steps = 0
            for (s in history.asReversed()) {
                steps++
                if (s.isEmpty() || isAuthPath(s) || isCallPath(s) || tab != Tab.HOME && s == "/") continue
                return NavBack.Page(steps)
            }
        }
        return NavBack.Root
    }

    /**
     * 401 and the redirect statuses are all reported as an expired login.
     */
    fun updateFail(code: Int): String = when (code) {
        -2 -> "下好的安装包和下载页上的对不上（可能没下完整），请再试一次。"
        401, 307, 308, 301, 302, 303 -> "登录过期了：重新登录以后，到「我的」点「有新版本」再试一次。"
        403 -> "这个账号没有下载手机 App 的权限，请管理员在角色里勾上「下载电脑 App……」那一项。"
        404 -> "系统里暂时没有新安装包，过一会儿再试。"
        else -> "网络不好，新版本没下载成功，请再试一次。"
    }

    // ---- 选文件 ----
    private val IMAGE_EXT = setOf(".jpg", ".jpeg", ".png", ".gif", "", ".heic", ".heif", ".bmp")

    /** 网页要的文件类型全是图片→相册；要拍照且收图片→相机；其余→文件。 */
    fun pickKind(accept: List<String>, capture: Boolean): Pick {
        // Entries are trimmed, lowercased and blanks dropped. An empty list therefore ends as
        // FILE.
        val list = accept.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val image = list.isNotEmpty() && list.all { it.startsWith("image/") || it in IMAGE_EXT }
        if (capture && list.any { it.startsWith("image") || it in IMAGE_EXT }) return Pick.CAMERA
        return if (image) Pick.PHOTO else Pick.FILE
    }

    /** accept 转成 MIME 列表；有一项转不出就放开成 任意类型。 */
    fun docTypes(accept: List<String>, mimeOf: (String) -> String?): Array<String> {
        // MIME entries are kept as they are, ".ext" entries go through mimeOf without the dot, and
        // bare words are dropped.
        val types = accept.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            .mapNotNull { if (it.contains('/')) it else if (it.startsWith(".")) mimeOf(it.substring(1)) else null }
        if (types.isNotEmpty() && types.size >= accept.count { !it.isBlank() }) return types.distinct().toTypedArray()
        return arrayOf("*/*")
    }

    // ---- 网关 ----
    fun gateway(status: Int): Boolean = status == 502 || status == 503 || status == 504

    /**
     * Stops once tries exceed 10 or elapsed seconds exceed 120. Exactly 10 tries at 120 s keeps
     * going.
     */
    fun gatewayStop(tries: Int, secs: Long): Boolean = tries > 10 || secs > 120L

    /**
     * Run in the page, the script returns true when the page handled back itself. hzAppBack, if
     * defined, decides alone. Otherwise it tries, in order, hzOpenFile.close, an .hzdv element's
     * hzShut, and hzBackHook. Any exception yields false.
     */
    const val LAYER_JS = "(function(){try{if(typeof window.hzAppBack==='function')return !!window.hzAppBack();if(window.hzOpenFile&&window.hzOpenFile.close())return true;var d=document.querySelector('.hzdv');if(d&&typeof d.hzShut==='function'){d.hzShut();return true;}if(typeof window.hzBackHook==='function'&&window.hzBackHook())return true;}catch(e){}return false;})()"

    /**
     * Page carries how many history steps to go back; navBack returns the other three kinds.
     */
    sealed class NavBack {
        data class Page(val steps: Int) : NavBack()
        object Root : NavBack()
        object Stay : NavBack()
        object TabBack : NavBack()
    }

    /**
     * Produced by pickKind: CAMERA for capture, PHOTO for an all-image accept list, FILE
     * otherwise.
     */
    enum class Pick { CAMERA, PHOTO, FILE }
}
