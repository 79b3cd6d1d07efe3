/*
 * Pass-through activity for tapped notifications: it stores the url and kind with MainActivity
 * when a url is present, brings MainActivity up with a push marker, and finishes itself.
 */
package ai.selrano.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 点开通知后的中转：把要打开的链接交给 MainActivity 暂存，再把 MainActivity 带到前台。
 */
internal class PushOpen : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        intent?.getStringExtra("url")?.let { MainActivity.fromPush(it, intent.getStringExtra("kind")) }
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("ai.selrano.app.FROM_PUSH", true))
        finish()
    }
}
