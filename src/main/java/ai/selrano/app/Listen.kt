/*
 * Keeps a listen switch in the "listen" preferences (default on) and starts or stops ListenService
 * from it; start also needs at least one company and reports a first-ever start via a stored flag.
 */
package ai.selrano.app

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

// 待命总开关：默认开，显式关了才停。
object Listen {

    @Volatile var service: ListenService? = null

    private const val P = "listen"
    fun on(c: Context): Boolean = c.getSharedPreferences(P, 0).getBoolean("on", true)

    fun set(c: Context, on: Boolean) {
        c.getSharedPreferences(P, 0).edit().putBoolean("on", on).apply()
        if (on) start(c) else c.stopService(Intent(c, ListenService::class.java))
    }

    // 启前台服务。尊重总开关，且要有公司才起。启动失败吞掉，返回 false。
    // 返回本次是不是首次启动（看持久的 "started" 标记）。
    fun start(c: Context): Boolean {
        if (!on(c) || Companies.list(c).isEmpty()) return false
        val p = c.getSharedPreferences(P, 0)
        // "started" is written only after startForegroundService returns without throwing, so a
        // failed start leaves the next call still counting as fresh.
        val fresh = !p.getBoolean("started", false)
        return try {
            ContextCompat.startForegroundService(c, Intent(c, ListenService::class.java))
            if (fresh) p.edit().putBoolean("started", true).apply()
            fresh
        } catch (_: Exception) { false }
    }

    fun kick() { service?.kick() }
}
