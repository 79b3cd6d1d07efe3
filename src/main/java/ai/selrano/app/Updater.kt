/*
 * Handles in-app updates announced by the page. offer checks the message and either asks the user
 * or starts downloading at once. download runs fetch on a background thread and hands the result
 * back on the UI thread, which either installs or shows a failure. fetch streams the package into
 * the cache while hashing it, so only a file whose SHA-256 matches reaches install. If install
 * permission is missing, install parks the file in waiting and the public resume picks it up
 * later. busy, asked and waiting are singleton state shared by these paths for the life of the
 * process.
 */
package ai.selrano.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 新版本就地装上：页面发来新版本消息，给人弹个框；消息里带 now 就直接下。
 * 后台下载 + 校验 + 装，不拽人出当前页。
 *
 * 规则：
 *   下载 URL 要过 Rules.updateUrl（按本商的域验），不过就不下。
 *   SHA-256 必须对上；只装更高版本；拒装后一段时间内同版本不再提示。
 *   cookie 跟页面同源（WebView 共享 jar）。
 */
object Updater {
    /**
     * Preference file holding the snooze_code and snooze_until pair. The pair is written when the
     * user picks "later" and cleared by an immediate update.
     */
    private const val PREFS = "update"
    // 拒装后 24 小时内别再弹窗；超过 24h 版本仍没升 → 再提醒一次。
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000
    /**
     * Set once a prompt or an immediate download starts, and passed to Rules.askUpdate. It lives
     * only in memory, so it starts false again in a new process.
     */
    private var asked = false

    /** a = MainActivity 实例：弹窗和进度框要用 activity 的 context。 */
    fun offer(a: MainActivity, page: WebPage, msg: JSONObject) {
        val now = msg.optBoolean("now", false)
        // 正在下 → 别再开第二个下载；要马上下的只提示一句
        if (busy) {
            if (now) say(a, "新版本正在下载，下好了手机会弹出安装。")
            return
        }
        val ver = msg.optInt("code")
        val title = msg.optString("title").take(20)
        val sha = msg.optString("sha256").lowercase()
        // A URL that Rules.updateUrl rejects for this page's company ends the offer silently,
        // before any prompt.
        val url = Rules.updateUrl(page.company, msg.optString("url")) ?: return
        val ua = page.userAgent()
        // 只认更高版本；SHA-256 不合法就直接忽略。
        if (!Rules.newer(ver, 137) || !Rules.isSha256(sha)) return
        val prefs = a.getSharedPreferences(PREFS, 0)
        // A snooze only covers the exact version that was declined, until its deadline. Example:
        // declining 140 snoozes 140, but a later message for 141 is not snoozed.
        val snoozed = prefs.getInt("snooze_code", 0) == ver &&
            System.currentTimeMillis() < prefs.getLong("snooze_until", 0L)
        if (!Rules.askUpdate(now, asked, snoozed)) return
        asked = true
        if (now) {
            // An immediate download clears any earlier snooze pair, so a stale entry can't affect
            // later messages.
            prefs.edit().remove("snooze_code").remove("snooze_until").apply()
            download(a, page, url, ua, sha, ver)
        } else AlertDialog.Builder(a)
            .setTitle("$title$ver")
            .setMessage("有新版本，现在更新吗？")
            .setPositiveButton("更新") { _, _ -> download(a, page, url, ua, sha, ver) }
            .setNegativeButton("以后再说") { _, _ ->
                prefs.edit().putInt("snooze_code", ver)
                    .putLong("snooze_until", System.currentTimeMillis() + SNOOZE_MS).apply()
            }
            .show()
    }

    /**
     * True from the start of download until its result is handled on the UI thread. offer refuses
     * to start a second download while it is set.
     */
    private var busy = false

    private fun download(a: MainActivity, page: WebPage, url: String, ua: String, sha: String, ver: Int) {
        busy = true
        val dlg = AlertDialog.Builder(a)
            .setTitle("正在下载新版本")
            .setMessage("下好了手机会弹出安装，点「安装」就行；登录和数据都还在。可以先去做别的。")
            .setPositiveButton("好", null)
            .show()
        // Network and file work run off the UI thread. Dialogs and the busy reset go back through
        // runOnUiThread.
        Thread {
            val dir = File(a.cacheDir, "apk").apply { mkdirs() }
            // 先清老 apk
            dir.listFiles()?.forEach { it.delete() }
            val f = File(dir, "${ver}.apk")
            // Any exception from fetch becomes -1. Together with HTTP codes and -2,
            // Rules.updateFail turns it into a message.
            val code = try { fetch(url, ua, f, sha) } catch (e: Exception) { -1 }
            a.runOnUiThread {
                busy = false
                // Errors from dismissing the progress dialog are swallowed, so the result is still
                // handled.
                try { dlg.dismiss() } catch (e: Exception) {}
                when (code) {
                    200 -> install(a, page, f)
                    else -> { f.delete(); fail(a, page, Rules.updateFail(code)) {
                        download(a, page, url, ua, sha, ver)
                    } }
                }
            }
        }.start()
    }

    // 下原包校 SHA-256；返 200/HTTP码/-2(SHA 不符)，出错时抛出
    private fun fetch(url: String, ua: String, f: File, sha: String): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx response comes back as its code. For example, 302 is
            // returned to download and ends as a failure.
            conn.instanceFollowRedirects = false  // 不跟重定向
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            // 共享 WebView 同域 jar → 登得住（拿不到也照样试：下到别的东西校验会挡，不会装坏）
            conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
            conn.setRequestProperty("User-Agent", ua)  // 跟页面同一个 UA
            val code = conn.responseCode
            // Non-200 statuses return before any file is written.
            if (code != 200) return code
            val md = java.security.MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { ins ->
                f.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    // Each chunk is hashed and written in the same pass, so the digest covers
                    // exactly the bytes on disk.
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits (a byte of -1 gives ff). This matches the
            // sha that offer lowercased.
            val got = md.digest().joinToString("") { "%02x".format(it) }
            return if (got == sha) 200 else -2
        } finally { conn.disconnect() }
    }

    private var waiting: File? = null  // 卡在"给安装权限"的那个包，回来后接着装

    private fun install(a: MainActivity, page: WebPage, f: File) {
        val pm = a.packageManager
        // Without the install-unknown-apps permission, the package is kept in waiting and the user
        // is sent to this app's settings page.
        if (!pm.canRequestPackageInstalls()) {
            // 不偷偷装：到"安装未知应用"让用户点允许；回来后接着装
            waiting = f
            AlertDialog.Builder(a)
                .setTitle("新版本下好了")
                .setMessage("要先允许本 App 安装应用，点「去允许」，允许后回来会接着装。")
                .setPositiveButton("去允许") { _, _ ->
                    try {
                        a.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))
                        )
                    } catch (e: Exception) {
                        // 打不开这个设置页 → 报出来 + 手动路径 + 再试一次
                        fail(a, page, "这台手机没打开设置页。请到 设置 → 安全 → 更多安全设置 → 安装外部来源应用 → AI跨境链 → 允许，再回来点「再试一次」。") {
                            resume(a, page)
                        }
                    }
                }
                .setNegativeButton("取消") { _, _ -> waiting = null }
                .show()
            return
        }
        waiting = null
        try {
            // The authority must match the app's FileProvider declaration. The read-grant flag
            // lets the installer open the cached file.
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.files", f)
            a.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            // 这台没弹安装框 → 告诉怎么手动装
            fail(a, page, "这台手机没弹安装。请到下载页下载安装包，在「文件管理 → 下载」里点开安装。", null)
        }
    }

    /**
     * Shared failure dialog. Its neutral button loads the company's update page in the WebView,
     * and the retry button is added only when again is non-null.
     */
    private fun fail(a: MainActivity, page: WebPage, why: String, again: (() -> Unit)?) {
        val b = AlertDialog.Builder(a)
            .setTitle("新版本没装上").setMessage(why)
            .setNeutralButton("去下载页") { _, _ -> page.load("${page.company.trimEnd('/')}${Rules.UPDATE_PAGE}") }
            .setNegativeButton("关闭", null)
        if (again != null) b.setPositiveButton("再试一次") { _, _ -> again() }
        b.show()
    }

    private fun say(a: MainActivity, t: String) {
        AlertDialog.Builder(a).setMessage(t).setPositiveButton("知道了", null).show()
    }

    /** 从设置页回来后调：若之前卡在权限那一步且已给了权限 → 接着装。 */
    fun resume(a: MainActivity) {
        // Returns quietly unless a package is waiting, permission is now granted and there is a
        // current page.
        val f = waiting ?: return
        if (!a.packageManager.canRequestPackageInstalls()) return
        // 要有当前页才接着装
        val page = a.pageNow() ?: return
        resume(a, page)
    }
    private fun resume(a: MainActivity, page: WebPage) {
        val f = waiting ?: return
        // A waiting file that no longer exists is dropped rather than handed to the installer.
        if (!f.isFile) { waiting = null; return }
        install(a, page, f)
    }
}
