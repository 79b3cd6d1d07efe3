package ai.selrano.app.wxapi

import ai.selrano.app.WeChat
import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信回到本 App 的落点：授权结果交给 WeChat，然后关掉。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        WeChat.api(this).handleIntent(intent, this)
        finish()
    }

    override fun onReq(r: BaseReq) {}

    override fun onResp(r: BaseResp) { if (r is SendAuth.Resp) WeChat.done(r) }
}
