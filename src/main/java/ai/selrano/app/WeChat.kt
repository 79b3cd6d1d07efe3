/*
 * Wraps the WeChat Open SDK for sign-in and sharing. api lazily creates and registers one IWXAPI.
 * auth sends an authorization request and stores its callback and state, and done later delivers
 * the SDK's response to that callback once. shareText turns text into a web-page card via card and
 * sends it to a chat, using a thumbnail drawn from the app icon.
 */
package ai.selrano.app

import android.app.Activity
import android.content.Context
import android.graphics.Color

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * app 内微信：授权拿 code，后台换身份；也能把文案作网页卡片分享给好友。
 */
object WeChat {
    const val APP_ID = ""

    /**
     * Created on first use from the application context and reused afterwards.
     */
    private var api: IWXAPI? = null
    /**
     * Callback for the single outstanding auth request. done clears it, so it fires at most once.
     */
    private var pending: ((String?, String?) -> Unit)? = null  // code, err
    private var state = ""

    fun api(c: Context): IWXAPI =
        api ?: WXAPIFactory.createWXAPI(c.applicationContext, APP_ID, true).also {
            it.registerApp(APP_ID); api = it
        }

    fun installed(c: Context) = try { api(c).isWXAppInstalled } catch (e: Exception) { false }

    fun auth(a: Activity, st: String, cb: (String?, String?) -> Unit) {
        if (!installed(a)) { cb(null, "这部手机没装微信"); return }
        state = st; pending = cb
        val r = SendAuth.Req(); r.scope = "snsapi_userinfo"; r.state = st
        // If the request can't be sent, the callback is cleared and told at once, so done won't
        // call it later.
        if (!api(a).sendReq(r)) { pending = null; cb(null, "微信打不开，请再试一次") }
    }

    /** 把文案作网页卡片分享给微信好友；发不出去返回 false */
    fun shareText(a: Activity, text: String): Boolean {
        // Text with no http or https link can't become a card, so nothing is sent.
        val card = card(text) ?: return false
        if (!installed(a)) return false
        val m = WXMediaMessage(WXWebpageObject().apply { webpageUrl = card.third })
        m.title = card.first; m.description = card.second
        thumb(a)?.let { m.thumbData = it }
        return try {
            api(a).sendReq(SendMessageToWX.Req().apply {
                // The timestamp keeps each transaction id distinct.
                transaction = "webpage${System.currentTimeMillis()}"
                message = m; scene = SendMessageToWX.Req.WXSceneSession
            })
        } catch (e: Exception) { false }
    }

    /** 取出文案里最后一处匹配作卡片链接，其余文案作标题和说明。纯函数。 */
    fun card(text: String): Triple<String, String, String>? {
        val match = Regex("https?://\\S+").findAll(text).lastOrNull() ?: return null
        // Only the last link is removed, and trailing colons and commas before it are trimmed.
        // Example: "Sale now. Tap here: " followed by a link gives the body "Sale now. Tap here",
        // the title "Sale now." and the description "Tap here".
        val body = text.removeRange(match.range).trim().trimEnd('：', ':', '，', ',').trim()
        val end = body.indexOfFirst { it == '。' || it == '.' }
        val title = if (end >= 0) body.substring(0, end + 1) else body
        // With no full stop, the title is the whole body and the description falls back to the
        // body as well.
        val desc = body.substring(title.length).trim().ifEmpty { body }
        return Triple(title.take(40), desc.take(120), match.value)
    }

    private fun thumb(c: Context): ByteArray? = try {
        // 用 app 图标作缩略图，读不到就不发缩略图（不崩）
        val icon = c.packageManager.getApplicationIcon(c.packageName)
        // The icon is drawn on a 100x100 white bitmap and sent as JPEG at quality 85. Any failure
        // yields null, and the card goes without a thumbnail.
        val bmp = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)
        val cv = android.graphics.Canvas(bmp); cv.drawColor(Color.WHITE); icon.setBounds(0, 0, 100, 100); icon.draw(cv)
        val bos = java.io.ByteArrayOutputStream(); bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, bos); bos.toByteArray()
    } catch (e: Exception) { null }

    /** 授权结果回这里 */
    fun done(r: SendAuth.Resp) {
        val p = pending ?: return; pending = null
        // Success needs errCode 0, the same state that auth sent, and a non-empty code. A state
        // mismatch falls through to the generic failure text.
        if (r.errCode == 0 && r.state == state && !r.code.isNullOrEmpty()) p(r.code, null)
        else if (r.errCode == BaseResp.ErrCode.ERR_USER_CANCEL || r.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
            p(null, "")  // 用户自己取消或拒绝
        else p(null, "微信没授权成功，请再试一次")
    }
}
