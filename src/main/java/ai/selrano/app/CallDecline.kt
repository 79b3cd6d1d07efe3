package ai.selrano.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** 拒接：先停铃，再在后台把挂断报给公司站。通知来的带 co，来电页来的不带。 */
class CallDecline : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val ring = Ring.now(c) ?: return
        if (!Ring.stop(c, i.getStringExtra(Ring.EXTRA_CO))) return
        val done = goAsync()
        thread {
            try {
                val id = ring.id ?: Ring.resolve(c, ring.url)
                if (id != null) Ring.hang(c, ring.co, id)
            } finally { done?.finish() }
        }
    }
}
