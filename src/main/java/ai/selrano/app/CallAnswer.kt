package ai.selrano.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.concurrent.thread

/** 点了接听：核对正在响的这通铃，解出通话坐标，停铃，交给主屏去开。不显示界面。 */
class CallAnswer : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val ring = Ring.now(this)
        val co = intent.getStringExtra(Ring.EXTRA_CO)
        val main = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // 对不上正在响的铃（过期、别家的）：只把 App 打开
        if (ring == null || co == null || !CallRules.same(ring.co, ring.id, ring.at, co, null, System.currentTimeMillis())) {
            startActivity(main); finish(); return
        }
        Ring.stop(this)
        val lock = intent.getBooleanExtra(Ring.EXTRA_LOCK, false)
        // 短链要联网解出 id，放到后台线程
        thread {
            val id = ring.id ?: Ring.resolve(this, ring.url)
            val url = CallRules.withVia(CallRules.answerUrl(ring.co, ring.url, id, ring.group), ring.via, ring.at)
            runOnUiThread {
                Companies.setCurrent(this, ring.co)
                startActivity(main.putExtra(Ring.EXTRA_URL, url).putExtra(Ring.EXTRA_LOCK, lock))
                finish()
            }
        }
    }
}
