/*
 * Plain JUnit tables for the shell's pure decisions in Rules, ListenRules and WeChat.card: company
 * codes and origins, tabs and back navigation, scan targets, retry and update texts, platform
 * links, audio routes, pick kinds and MIME lists, listen backoff and ring steps, and WeChat cards.
 * Each assert maps literal inputs to exact outputs. The updateFail and retryText checks compare
 * only prefixes or parts of the text.
 */
package ai.selrano.app

import ai.selrano.app.ListenRules.Act.*
import ai.selrano.app.Rules.NavBack.*
import ai.selrano.app.Rules.Pick.*
import ai.selrano.app.Rules.Tab.*
import org.junit.Assert.*
import org.junit.Test

// Rules / ListenRules / WeChat.card：壳的纯判断
class RulesTest {
    private val c = "https://acme.platform.example"
    private val p = "https://platform.example"
    private val r = Rules

    @Test fun codeOriginSite() {
        // The code is trimmed first. Two characters or a hyphen fail.
        assertTrue(r.isCode(" Acme01 "))
        assertFalse(r.isCode("ab") || r.isCode("a-bc"))
        // origin adds https, drops path and query, keeps a non-default port, drops :443 and
        // lowercases. It rejects http, dotless hosts, underscores, user info, non-ASCII hosts and
        // blank input.
        assertEquals(c, r.origin("acme.platform.example/x?y"))
        assertEquals("https://acme.com:8443", r.origin("acme.com:8443"))
        assertEquals("https://acme.com", r.origin(" HTTPS://Acme.com:443/ "))
        listOf("http://acme.com", "localhost", "a_b.com", "u@acme.com", "例子.com", " ").forEach { assertNull(it, r.origin(it)) }
        // sameSite ignores case and :443 but not the scheme or another port, and null is never the
        // same site.
        assertTrue(r.sameSite("https://ACME.platform.example:443/x", c))
        assertFalse(r.sameSite("http://acme.platform.example/x", c))
        assertFalse(r.sameSite("$c:8443/x", c))
        assertFalse(r.sameSite(null, c))
    }

    @Test fun tabsAndBack() {
        // A "chat" hint beats the /approvals path. /xchat/2 and /aide land on AI like /ai, and ""
        // and "/" give HOME.
        assertEquals(listOf(CHAT, CHAT, AI, AI, AI, TODO, HOME, HOME, ME, TODO),
            listOf("/approvals/1" to "chat", "/chat/5" to null, "/ai" to null, "/ai/x" to null, "/xchat/2" to null,
                "/aide" to null, "" to null, "/" to null, "/app/me" to null, "/approvals/1" to null).map { r.tabFor(it.first, it.second) })
        assertEquals(listOf(AI, ME, TODO, null), listOf("ai", "me", "todo", "x").map(r::tabNamed))
        val b = r::navBack
        assertEquals(Stay, b(CHAT, "/login", listOf("/chat")))
        assertEquals(TabBack, b(AI, "/ai", emptyList()))
        assertEquals(Stay, b(HOME, "/", emptyList()))
        assertEquals(Page(3), b(CHAT, "/chat/5", listOf("/chat", "/login", "/")))
        assertEquals(Page(1), b(HOME, "/x", listOf("/")))
        assertEquals(Root, b(TODO, "/", emptyList()))
    }

    @Test fun scanRetryUpdate() {
        assertNull(r.scanTarget("  ", c))
        // A login QR becomes /app/login/ok, keeping only c and re-encoding %20 as +. An
        // own-company link passes as is, and anything else is URL-encoded into /app/scan?q=.
        assertEquals("$c/app/login/ok?c=AB+C", r.scanTarget("$c/app/login?x=1&c=AB%20C", c))
        assertEquals("$c/chat/1", r.scanTarget("$c/chat/1", c))
        assertEquals("$c/app/scan?q=https%3A%2F%2Fbeta.platform.example%2Fx%20y", r.scanTarget("https://beta.platform.example/x y", c))
        // The retry delay is 2 s for counts of zero or less, 5 s at 1 and 30 s from 3 on.
        assertEquals(listOf(2000L, 5000L, 30000L, 30000L), listOf(-1, 1, 3, 9).map(r::retryDelay))
        assertEquals("连不上公司系统\n请检查网络，或换一家公司", r.retryText(0))
        assertTrue(r.retryText(2).contains("第 2 次"))
        // While the system is updating, try 0 asks for a tap on retry and later tries say it is
        // almost done.
        assertEquals("系统正在更新，请稍后点「重试」", r.retryText(0, true))
        assertEquals("系统正在更新，马上好…", r.retryText(1, true))
        // updateUrl joins without a double slash, and UPDATE_PAGE gives null.
        assertEquals("$c/desktop/phone/download", r.updateUrl("$c/", r.UPDATE_PATH))
        assertNull(r.updateUrl(c, r.UPDATE_PAGE))
        assertTrue(r.newer(138, 137))
        // Equal codes are not newer, and against a current code of 0 the answer is false.
        assertFalse(r.newer(137, 137) || r.newer(138, 0))
        assertTrue(r.askUpdate(true, true, true) && r.askUpdate(false, false, false))
        assertFalse(r.askUpdate(false, true, false) || r.askUpdate(false, false, true))
        // 401 and 302 share the expired-login text, -2 means a bad download, and 500 falls to the
        // network text.
        assertEquals(listOf("系统里暂时", "这个账号没", "登录过期了", "登录过期了", "下好的安装", "网络不好，"), listOf(404, 403, 401, 302, -2, 500).map { r.updateFail(it).take(5) })
    }

    @Test fun platformLinks() {
        // withRef replaces an existing ref and moves it to the end, and a null code leaves the URL
        // alone.
        assertEquals("$p/account?a=1&ref=AB12", r.withRef("$p/account?ref=OLD&a=1", "AB12"))
        assertEquals("$p/account?ref=AB12", r.withRef("$p/account", "AB12"))
        assertEquals("$p/account", r.withRef("$p/account", null))
        // Only /r/ on the platform host, www included, yields a code, which is uppercased. Other
        // paths, short codes, company hosts and other ports give null.
        assertEquals("AB12", r.refCode("https://www.platform.example/r/ab12"))
        listOf("$p/x/AB12", "$p/r/A1", "$c/r/AB12", "$p:8443/r/AB12").forEach { assertNull(it, r.refCode(it)) }
        assertTrue(r.isAccount("$p/account/x"))
        assertFalse(r.isAccount("$p/accounts") || r.isAccount("$c/account"))
        // isEnter holds only for https company hosts on /login/enter or /login/app.
        assertTrue(r.isEnter("$c/login/enter?t=1") && r.isEnter("$c/login/app"))
        assertFalse(r.isEnter("$p/login/enter") || r.isEnter("http://acme.platform.example/login/enter") || r.isEnter("$c/login"))
    }

    @Test fun routeFilesGateway() {
        // With manual false, a type-7 device wins over the usual pick. With the flag false, 3
        // beats 1, and null comes back when the wanted kind is missing.
        assertEquals(1, r.route(false, listOf(1, 2), manual = false))
        assertEquals(2, r.route(true, listOf(1, 2, 7)))
        assertEquals(7, r.route(true, listOf(1, 2, 7), manual = false))
        assertEquals(3, r.route(false, listOf(1, 7, 3)))
        assertNull(r.route(true, listOf(1)))
        assertNull(r.route(false, listOf(2)))
        // Unknown or null types get an empty name.
        assertEquals(listOf("speaker", "receiver", "headset", "", ""), listOf(2, 1, 8, 99, null).map(r::routeName))
        // PHOTO needs every accept to be an image. Capture with any image gives CAMERA, and a
        // blank accept gives FILE.
        assertEquals(PHOTO, r.pickKind(listOf("image/*", " .PNG"), false))
        assertEquals(CAMERA, r.pickKind(listOf(".pdf", "image/png"), true))
        assertEquals(FILE, r.pickKind(listOf(".pdf", "image/png"), false))
        assertEquals(FILE, r.pickKind(listOf(" "), true))
        val m = mapOf("pdf" to "application/pdf", "jpg" to "image/jpeg", "jpeg" to "image/jpeg")::get
        assertArrayEquals(arrayOf("application/pdf", "image/*"), r.docTypes(listOf(".PDF", "image/*"), m))
        assertArrayEquals(arrayOf("image/jpeg", "application/pdf"), r.docTypes(listOf(".jpg", ".jpeg", ".pdf"), m))
        assertArrayEquals(arrayOf("*/*"), r.docTypes(listOf(".pdf", ".xyz"), m))
        assertArrayEquals(arrayOf("*/*"), r.docTypes(emptyList(), m))
        assertTrue(r.gateway(502) && r.gateway(504))
        assertFalse(r.gateway(500))
    }

    @Test fun listen() {
        // Backoff runs from 1 s, is 10 s at 3 and caps at 60 s.
        assertEquals(listOf(1000L, 10000L, 60000L), listOf(-1, 3, 9).map(ListenRules::backoff))
        val n = ListenRules::next
        // A new id unlike the shown one is shown, and the same id does nothing. With the flag set
        // the shown ring stops and nothing new shows, and no polled id stops whatever is showing.
        assertEquals(listOf(Show(5), None, Stop(4), None, Stop(4), None),
            listOf(n(5, 4, false), n(5, 5, false), n(5, 4, true), n(5, null, true), n(null, 4, false), n(null, null, false)))
    }

    @Test fun wechatCard() {
        // Text before 。 is the title, text before ： is the description and the https link is the
        // url. Without those marks, title and description are the same text, http links stay in it
        // and a message with no link gives null.
        assertEquals(Triple("请看新版。", "今天内处理", "https://a.com/d/1"), WeChat.card("请看新版。今天内处理：https://a.com/d/1"))
        assertEquals(Triple("甲 http://x 乙", "甲 http://x 乙", "https://y"), WeChat.card("甲 http://x 乙，https://y"))
        assertNull(WeChat.card("没有链接"))
    }
}
