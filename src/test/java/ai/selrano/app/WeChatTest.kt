/*
 * Plays the WeChat app to check that an auth result travels back through WXEntryActivity to the
 * callback given to WeChat.auth. It resets WeChat's static api and installs a com.tencent.mm
 * package carrying the signature the SDK checks for. Then, for each case, it starts auth, builds a
 * SendAuth response with the request's state, and sends it with MMessageActV2 as WeChat would.
 */
package ai.selrano.app

import ai.selrano.app.wxapi.WXEntryActivity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    // 30: 测试扮微信：code/取消/出错 经 WXEntryActivity 回到 auth
    @Test fun authResult() {
        // Clears any api kept in the static field from an earlier test.
        WeChat::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(T.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
        val m = T.main()
        val got = ArrayList<Pair<String?, String?>>()
        for ((code, e) in listOf("c1" to 0, null to ErrCode.ERR_USER_CANCEL, null to ErrCode.ERR_SENT_FAILED)) {
            WeChat.auth(m, "s$e") { c, err -> got += c to err }
            // The state is copied from the request auth just started, so each response answers
            // that request.
            val r = SendAuth.Resp().apply { this.code = code; state = SendAuth.Req(shadowOf(m).nextStartedActivity.extras).state; errCode = e }
            MMessageActV2.send(T.app, MMessageActV2.Args().apply {
                targetPkgName = T.app.packageName; content = "x"
                bundle = Bundle().also { r.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
            })
            // WXEntryActivity is expected to finish right after passing the response on.
            assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(T.app).nextStartedActivity).create().get().isFinishing)
        }
        // A code arrives with a null error, a user cancel gives an empty error, and a failed send
        // gives a retry message.
        assertEquals(listOf("c1" to null, null to "", null to "微信没授权成功，请再试一次"), got)
    }
}
