/*
 * Exercises MainActivity's page bridge under Robolectric, with the test standing in for the web
 * page (T.msg sends a JSON message and lastEvaluatedJavascript holds the reply) and for the other
 * side: camera, system dialogs, biometric prompt, WeChat and the stub server. Each test instance
 * builds its own MainActivity and reads its current page. The helpers fake camera results, install
 * a signed WeChat and poll while draining the looper. The tests cover file picking, media
 * permission, biometrics, SSO, sharing, QR and document scans, push token, crash log, notification
 * permission and in-app update.
 */
package ai.selrano.app

import android.Manifest.permission.*
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE as VIDEO
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

// jobs 8, 9, 11–18, 27：测试扮演网页和另一头（相机、系统、微信）
@RunWith(RobolectricTestRunner::class)
class PageTest {
    // FileProvider 缓存的目录是上个测试的
    init { (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() }
    /**
     * The fields are initialised per test instance, so no test shares an activity with another.
     */
    private val m = T.main()
    private val p = m.pageNow()!!
    /**
     * more must start with a comma, since it is pasted straight after the "t" field.
     */
    private fun msg(t: String, more: String = "") = T.msg(p, """{"t":"$t"$more}""")
    private fun js() = shadowOf(p.web).lastEvaluatedJavascript ?: ""
    /**
     * On failure the whole last script is shown as the message.
     */
    private fun ev(s: String) = assertTrue(js(), s in js())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Up to 300 rounds of idle plus 50 ms, about 15 s, before failing.
     */
    private fun until(c: () -> Boolean) { repeat(300) { idle(); if (c()) return; Thread.sleep(50) }; fail() }
    /**
     * Sets a private static field by reflection to reset shared state between tests.
     */
    private fun set(c: Class<*>, f: String, v: Any?) = c.getDeclaredField(f).apply { isAccessible = true }.set(null, v)

    // 相机：b 写进交来的文件，空是取消
    private fun shoot(b: ByteArray?) {
        // Idles first so the capture request the page triggered has actually been started.
        idle()
        val i = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.action)
        // The provider URI's path is taken as relative to cacheDir, where the shot file is
        // written. -1 is RESULT_OK and 0 is RESULT_CANCELED.
        b?.let { File(m.cacheDir, i.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.path!!).writeBytes(it) }
        shadowOf(m).receiveResult(i, if (b != null) -1 else 0, null)
    }

    // 装上签名对的微信
    private fun wx(on: Boolean) {
        set(WeChat::class.java, "api", null)
        // ISO-8859-1 maps each byte of the SDK class to one char, so the regex can scan it as
        // text. The first hex run it matches becomes the installed package's signature.
        val c = javaClass.getResource("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readText(Charsets.ISO_8859_1)
        val sig = Regex("308202eb[0-9a-f]+").find(c)!!.value
        // With on false nothing is installed. Clearing api above makes WeChat check again.
        if (on) shadowOf(m.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
    }

    @Test fun fileChooser() {
        var got: Array<Uri>? = null
        fun pick(accept: String, cap: Boolean) = shadowOf(p.web).webChromeClient.onShowFileChooser(p.web, { got = it }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = cap
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        })
        val a = shadowOf(m)
        pick("image/*", false)
        var i = a.nextStartedActivityForResult.intent
        // An image accept without capture opens GET_CONTENT for images with multiple selection
        // allowed.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*", true), listOf(i.action, i.type, i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)))
        a.receiveResult(i, -1, Intent().setData(Uri.parse("content://x/1")))
        assertEquals("content://x/1", got!!.single().toString())
        // An extension list opens OPEN_DOCUMENT, with .pdf mapped to its MIME type beside
        // text/csv.
        pick(".pdf,text/csv", false)
        i = a.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.action)
        assertEquals(listOf("application/pdf", "text/csv"), i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // A cancelled pick hands null to the page's callback.
        a.receiveResult(i, 0, null)
        assertNull(got)
        // With CAMERA granted and capture on, the shot comes back as a content URI under the app
        // provider's shot path.
        shadowOf(T.app).grantPermissions(CAMERA)
        pick("image/*", true)
        shoot(byteArrayOf(1))
        assertTrue(got!!.single().toString().startsWith("content://ai.selrano.app.files/shot/"))
    }

    @Test fun mediaPermission() {
        var r: Any? = null
        fun ask(vararg ok: Int) {
            shadowOf(p.web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://acme.platform.example/")
                // Video and audio must be asked as CAMERA and RECORD_AUDIO, in that order.
                override fun getResources() = arrayOf(VIDEO, AUDIO)
                override fun grant(x: Array<String>) { r = x.toList() }
                override fun deny() { r = "deny" }
            })
            val q = shadowOf(m).lastRequestedPermission
            assertEquals(listOf(CAMERA, RECORD_AUDIO), q.requestedPermissions.toList())
            m.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, ok)
        }
        // Granting only CAMERA grants only video, and denying both calls deny.
        ask(0, -1)
        assertEquals(listOf(VIDEO), r)
        ask(-1, -1)
        assertEquals("deny", r)
    }

    @Test fun bio() {
        val bm = Shadow.extract<ShadowBiometricManager>(m.getSystemService(BiometricManager::class.java))
        val why = ""","why":"确认付款""""
        // With no biometrics the error comes back at once, without a prompt.
        bm.setCanAuthenticate(false)
        msg("bio", why)
        ev("""{"t":"bio","error":"这部手机没设指纹""")
        bm.setCanAuthenticate(true)
        msg("bio", why); idle()
        assertEquals("确认付款", ShadowBiometricPrompt.getCurrentPrompt()?.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        // Success is reported as an empty error.
        ev("""{"t":"bio","error":""}""")
        msg("bio", why); idle()
        // An error code from the prompt becomes the not-verified text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "x"); idle()
        ev("""{"t":"bio","error":"没验过""")
    }

    @Test fun sso() {
        Stubs.up()
        // An unknown provider is refused outright, and google reports missing Google services
        // here.
        msg("sso", ""","prov":"x""""); ev("""{"t":"sso","error":"这部手机用不了""")
        msg("sso", ""","prov":"google""""); ev("没有谷歌服务")
        wx(false)
        msg("sso", ""","prov":"wechat""""); ev("没装微信")
        wx(true)
        // Starts a WeChat sign-in, reads the state from the started intent and returns code c1
        // under that same state through WeChat.done.
        fun signIn(extra: String) {
            msg("sso", ""","prov":"wechat","extra":$extra""")
            until { shadowOf(T.app).peekNextStartedActivity() != null }
            val st = shadowOf(T.app).nextStartedActivity.getStringExtra("_wxapi_sendauth_req_state")
            WeChat.done(SendAuth.Resp().apply { errCode = 0; state = st; code = "c1" })
        }
        // With extra {"n":"bad"} the exchange ends in the expired-login text, and with {} the page
        // loads the company's login/enter URL.
        signIn("""{"n":"bad"}""")
        until { "登录已过期，请再试一次" in js() }
        signIn("{}")
        until { shadowOf(p.web).lastLoadedUrl.startsWith("https://acme.platform.example/login/enter?t=") }
    }

    @Test fun share() {
        val s = "看看 https://x.cn/1"
        val t = ""","text":"$s""""
        // The page's text goes through the system chooser as EXTRA_TEXT.
        msg("share", t)
        val i = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        assertEquals(s, i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        wx(false)
        msg("wxshare", t)
        // Without WeChat a toast reports the failure. With it the intent goes to the WeChat
        // package and no second toast appears.
        assertEquals("没能分享到微信", ShadowToast.getTextOfLatestToast())
        wx(true)
        msg("wxshare", t)
        assertEquals("com.tencent.mm", shadowOf(T.app).nextStartedActivity.component!!.packageName)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test fun scan() {
        shadowOf(T.app).grantPermissions(CAMERA)
        // Renders "hi" as a 200×200 QR image, black where a bit is set, and hands it over as a PNG
        // shot.
        val q = QRCodeWriter().encode("hi", BarcodeFormat.QR_CODE, 200, 200)
        val b = java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) b.setRGB(x, y, if (q[x, y]) 0 else 0xFFFFFF)
        msg("scan")
        shoot(ByteArrayOutputStream().also { javax.imageio.ImageIO.write(b, "png", it) }.toByteArray())
        // The decoded text is sent to the company's /app/scan page as q.
        assertEquals("https://acme.platform.example/app/scan?q=hi", shadowOf(p.web).lastLoadedUrl)
        msg("scan")
        shoot(null)
        assertEquals("没认出二维码，请再扫一次", ShadowToast.getTextOfLatestToast())
    }

    @Test fun scanDoc() {
        shadowOf(T.app).grantPermissions(CAMERA)
        msg("scanDoc")
        shoot(byteArrayOf(1, 2, 3))
        // The three shot bytes 1, 2, 3 come back as base64 "AQID".
        ev("""{"t":"docs","files":["AQID"]}""")
        msg("scanDoc")
        shoot(null)
        // A cancelled scan reports an empty list with error "cancel".
        ev("""{"t":"docs","files":[],"error":"cancel"}""")
    }

    @Test fun token() {
        // With no token yet, needToken gets no token event. onNewToken then pushes it to the page
        // along with the app version.
        Push.token = null
        msg("needToken")
        assertFalse("token" in js())
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tk1"); idle()
        ev("""{"t":"token","token":"tk1","ver":"1.1.9"}""")
        // Evaluating "-" overwrites the last script, so the next check sees only new output.
        p.web.evaluateJavascript("-", null)
        msg("needToken")
        ev("tk1")
    }

    @Test fun crashes() {
        // Resets the flag so pending crashes are handed out to the page again.
        CrashLog.handedOut = false
        // An uncaught exception on its own thread, which CrashLog must record.
        fun boom(s: String) = Thread { throw RuntimeException(s) }.run { start(); join() }
        boom("boom1")
        msg("needToken")
        ev("""{"t":"crashes","list":[""")
        ev("RuntimeException: boom1")
        // n is the number of crashes the page was given.
        val n = CrashLog.pending(m).length()
        p.web.evaluateJavascript("-", null)
        msg("needToken")
        // Crashes are not handed out a second time.
        assertFalse("crashes" in js())
        boom("boom2")
        // crashSent with n drops the n entries the page received, while boom2, recorded
        // afterwards, stays pending.
        msg("crashSent", ""","n":$n""")
        assertTrue(CrashLog.pending(m).toString().let { "boom1" !in it && "boom2" in it })
    }

    @Test fun notifyOnce() {
        // The first needToken asks for POST_NOTIFICATIONS. Granting it opens the full-screen
        // intent settings, and a second needToken asks nothing new.
        msg("needToken")
        val q = shadowOf(m).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), q.requestedPermissions.toList())
        m.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, intArrayOf(0))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(m).nextStartedActivity.action)
        msg("needToken")
        assertSame(q, shadowOf(m).lastRequestedPermission)
    }

    @Test fun update() {
        Stubs.up()
        set(Updater::class.java, "asked", false)
        // Lowercase hex SHA-256 of the package the stub serves.
        val sha = MessageDigest.getInstance("SHA-256").digest(File("stubs/package.apk").readBytes()).joinToString("") { "%02x".format(it) }
        // An update message for version code 138 with the stub download path. now picks the forced
        // path.
        fun up(now: Boolean, s: String = sha) = msg("update", ""","code":138,"title":"新版","sha256":"$s","url":"/desktop/phone/download","now":$now""")
        fun d() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Title, message and the texts of the positive, negative and neutral buttons (-1, -2, -3),
        // joined with "/".
        fun sees(t: String) = assertEquals(t, (listOf(shadowOf(d()).title, shadowOf(d()).message) + listOf(-1, -2, -3).map { d().getButton(it).text }).joinToString("/"))
        fun fail(c: Int) = sees("新版本没装上/${Rules.updateFail(c)}/再试一次/关闭/去下载页")
        fun tap(b: Int) { d().getButton(b).performClick(); idle() }
        // Waits until the download progress dialog has been replaced by its result.
        fun done() = until { shadowOf(d()).title != "正在下载新版本" }
        up(false)
        sees("新版138/有新版本，现在更新吗？/更新/以后再说/")
        tap(-2)
        set(Updater::class.java, "asked", false)
        val old = d()
        up(false)
        assertSame(old, d())
        // A forced update without a login cookie fails with 401.
        up(true); done()
        fail(401)
        // The neutral button sends the page to the download page.
        tap(-3)
        assertEquals("https://acme.platform.example/desktop/phone", shadowOf(p.web).lastLoadedUrl)
        val body = Stubs.call("GET", "https://acme.platform.example/login").second
        // With the sid cookie set the download succeeds and asks for permission to install unknown
        // apps.
        CookieManager.getInstance().setCookie("https://acme.platform.example", Regex("sid=\\w+").find(body)!!.value)
        up(true); done()
        sees("新版本下好了/${shadowOf(d()).message}/去允许/取消/")
        tap(-1)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(m).nextStartedActivity.action)
        shadowOf(m.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, resume starts the installer with the provider URI of 138.apk.
        Updater.resume(m)
        val i = shadowOf(m).nextStartedActivity
        assertEquals("content://ai.selrano.app.files/apk/138.apk application/vnd.android.package-archive", "${i.data} ${i.type}")
        // A wrong checksum gives failure code -2.
        up(true, "0".repeat(64)); done()
        fail(-2)
    }
}
