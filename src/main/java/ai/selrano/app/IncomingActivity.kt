/*
 * Incoming-call screen built in code: onCreate looks up the current ring, finishes at once if
 * there is none, and otherwise stores itself in a static weak reference so close() can finish it
 * from any thread. The layout puts the caller's avatar, name and call-type label at the top and
 * two round buttons at the bottom. Decline broadcasts CallDecline to this package and finishes.
 * Answer starts the intent from Ring.answerIntent, passing whether the keyguard is locked at that
 * moment, then finishes. onDestroy clears the reference only if it still points to this instance.
 */
package ai.selrano.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

// 来电页：亮屏 + 越过锁屏。没有活跃来电就关掉。
// 接听时把"原来是否锁屏"交给通话页。
class IncomingActivity : Activity() {

    companion object {
        // 静态弱引用，供 close() 找到当前实例
        @Volatile
        private var me: WeakReference<IncomingActivity>? = null

        // 关掉当前实例（切到主线程 finish）
        fun close() {
            // Returns without doing anything when no instance is registered or it has been
            // collected.
            val a = me?.get() ?: return
            a.runOnUiThread { a.finish() }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        showOverLock(this)
        val ring = Ring.now(this)
        // With no active ring the activity finishes before setting me, so close() never targets a
        // screen that had nothing to show.
        if (ring == null) { finish(); return }
        me = WeakReference(this)
        // 保持亮屏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val d = resources.displayMetrics.density
        // Converts dp to pixels with truncation, e.g. density 2.75 gives dp(96) = 264.
        fun dp(v: Int) = (v * d).toInt()
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF1F2A2E.toInt()) }

        // 顶：头像 + 昵称 + 音视频标签
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(context).apply { setImageBitmap(Ring.avatar(ring.who, dp(96))) },
                LinearLayout.LayoutParams(dp(96), dp(96)))
            addView(TextView(context).apply {
                text = ring.who; textSize = 26f; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
                setPadding(0, dp(16), 0, 0)
            })
            addView(TextView(context).apply {
                text = CallRules.label(ring.video); textSize = 16f
                setTextColor(0xCCFFFFFF.toInt()); gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0)
            })
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the block sits 120dp below the top edge.
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = dp(120) })

        // 底：拒绝 / 接听
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(circle(this@IncomingActivity, d, 0xFFE5484D.toInt(), R.drawable.ic_call_end, "拒绝") {
                // 发 CallDecline 广播，再关本页
                val a = this@IncomingActivity
                // The explicit CallDecline component plus setPackage keeps this broadcast inside
                // this app.
                a.sendBroadcast(Intent(a, CallDecline::class.java).setPackage(a.packageName))
                a.finish()
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(circle(this@IncomingActivity, d, 0xFF2DB44D.toInt(),
                if (ring.video == true) R.drawable.ic_call_video else R.drawable.ic_call, "接听") {
                val a = this@IncomingActivity
                val km = a.getSystemService(KeyguardManager::class.java)
                // Lock state is read at tap time; a null KeyguardManager counts as unlocked.
                a.startActivity(Ring.answerIntent(a, ring, km?.isKeyguardLocked == true))
                a.finish()
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        root.addView(bottom, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = dp(96) })

        setContentView(root)
    }

    /**
     * Builds a 72dp oval button with its caption below; d is passed in so sizes use the caller's
     * density.
     */
    private fun circle(c: Context, d: Float, color: Int, icon: Int, label: String, onClick: () -> Unit): LinearLayout {
        fun dp(v: Int) = (v * d).toInt()
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageButton(context).apply {
                setImageResource(icon); contentDescription = label
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
                setOnClickListener { onClick() }
            }, LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(TextView(context).apply {
                text = label; setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, 0)
            })
        }
    }

    override fun onDestroy() {
        // Clears only if still this instance, so a newer IncomingActivity registered before this
        // one is destroyed keeps its reference.
        if (me?.get() === this) me = null
        super.onDestroy()
    }
}
