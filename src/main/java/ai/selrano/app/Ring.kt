/*
 * Keeps one ringing incoming call in a SharedPreferences store and shows it as a high-priority
 * call notification. `incoming` parses the push, drops repeats of the stored call, then saves the
 * call and posts the notification; `now` reads the store back and treats entries older than 65
 * seconds as absent. `stop` clears the store, cancels the notification and closes the incoming
 * screen. `resolve` and `hang` make plain HTTP calls that send the remembered user agent and the
 * WebView cookies for the target URL. `showOverLock` and `fullScreenAllowed` cover showing the
 * call over the lock screen on each SDK level.
 */
package ai.selrano.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import java.net.HttpURLConnection
import java.net.URL

/**
 * 来电状态与来电通知；来电判定与 URL/称呼解析在 CallRules，这里只管 Android 侧读写。
 */

fun showOverLock(a: Activity) {
    // API 27 and newer use the Activity methods; older versions set the equivalent window flags
    // instead.
    if (Build.VERSION.SDK_INT >= 27) { a.setShowWhenLocked(true); a.setTurnScreenOn(true) }
    else @Suppress("DEPRECATION") a.window.addFlags(
        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
}

/**
 * Only API 34 and newer can deny full-screen intents, so older versions always report true.
 */
fun fullScreenAllowed(c: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 34) c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    else true

object Ring {
    /**
     * A single fixed id means a new call replaces the previous notification, and `stop` can cancel
     * it without knowing which call it was.
     */
    const val NOTE_ID = 379409
    private const val P = "ring"
    const val EXTRA_CO = "co"
    const val EXTRA_URL = "url"
    const val EXTRA_ID = "id"
    const val EXTRA_GROUP = "group"
    const val EXTRA_LOCK = "lock"

    data class Now(
        val co: String,
        val id: Long?,
        val at: Long,
        val url: String,
        val who: String,
        val video: Boolean?,
        val group: Boolean,
        val via: String = "",
    )

    fun now(c: Context): Now? {
        val p = c.getSharedPreferences(P, 0)
        val co = p.getString("co", null) ?: return null
        val at = p.getLong("at", 0)
        /**
         * An entry saved 70000 ms ago exceeds 65000, so it reads as null and an unstopped call
         * expires on its own.
         */
        if (System.currentTimeMillis() - at > 65000L) return null
        /**
         * `save` writes -1 for a missing id, so any negative value maps back to null.
         */
        val id = p.getLong("id", -1).takeIf { it >= 0 }
        return Now(co, id, at, p.getString("url", "") ?: "", p
            .getString("who", "") ?: "",
            p.takeIf { it.contains("video") }?.getBoolean("video", false),
            p.getBoolean("group", false), p.getString("via", "") ?: "")
    }

    private fun save(c: Context, n: Now) {
        // `clear()` runs first so a field from the previous call, such as its video key, cannot
        // carry over.
        val ed = c.getSharedPreferences(P, 0).edit().clear()
            .putString("co", n.co).putLong("at", n.at)
            .putLong("id", n.id ?: -1).putString("url", n.url).putString("who", n.who)
            .putBoolean("group", n.group).putString("via", n.via)
        n.video?.let { ed.putBoolean("video", it) }; ed.apply()
    }

    /**
     * 处理一条来电推送：同一来电重复到达只补齐 id，否则记下并发出来电通知。
     * callJson 缺失时用 url 里的 id 兜底。始终返回 true。
     */
    fun incoming(c: Context, co: String, url: String, title: String?, body: String?, callJson: String?, via: String = "", tone: String? = null): Boolean {
        val parsed = CallRules.parse(callJson)
        // 先记下铃声，供 channel 选用。
        Tones.save(c, parsed?.tone ?: tone)
        val id = parsed?.id ?: CallRules.idOf(url)
        val cur = now(c)
        val t = System.currentTimeMillis()
        // The duplicate check compares the stored call with the new co, id and arrival time.
        if (cur != null && CallRules.same(cur.co, cur.id, cur.at, co, id, t)) {
            // 同一振铃的重复到达：补齐 id。
            if (cur.id == null && id != null) save(c, cur.copy(id = id))
            return true
        }
        val n = Now(co, id, t, url, CallRules.who(parsed, body), parsed?.video, parsed?.group ?: false, via)
        save(c, n)
        // A new call always alerts; `setOnlyAlertOnce` receives false here.
        post(c, n, true)
        return true
    }

    private fun post(c: Context, n: Now, alert: Boolean) {
        val caller = Person.Builder().setName(n.who)
            .setIcon(IconCompat.createWithBitmap(avatar(n.who))).setImportant(true).build()
        // Request codes 1, 2 and 3 keep the three PendingIntents apart, and FLAG_UPDATE_CURRENT
        // replaces the extras left by an earlier call.
        val decline = PendingIntent.getBroadcast(c, 1,
            Intent(c, CallDecline::class.java).putExtra(EXTRA_CO, n.co),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val answer = PendingIntent.getActivity(c, 2, answerIntent(c, n, false),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val full = PendingIntent.getActivity(c, 3, Intent(c, IncomingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The channel is picked from the tones stored so far, including the one `incoming` just
        // saved.
        val chId = CallRules.channel("call", null, Tones.all(c))
        // CallStyle 不收空名，构建时就抛 IllegalArgumentException：构建也放进 try
        try {
            val b = NotificationCompat.Builder(c, chId)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFF0F6B5C.toInt())
                .setContentTitle(n.who).setContentText(CallRules.label(n.video))
                .setCategory(Notification.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(!alert).setTimeoutAfter(CallRules.RING_MS)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer)
                    .setIsVideo(n.video == true))
            val n2 = b.build()
            // FLAG_INSISTENT repeats the alert sound until the notification is cancelled or times
            // out.
            n2.flags = n2.flags or Notification.FLAG_INSISTENT
            NotificationManagerCompat.from(c).notify(NOTE_ID, n2)
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
            // CallStyle 不被接受时退回普通通知，至少能看见、能点开。
            try {
                // The fallback uses `answer` as its tap action and auto-cancels. It has no decline
                // action, but it keeps the full-screen intent.
                @Suppress("DEPRECATION")
                val legacy = NotificationCompat.Builder(c, CallRules.channel("call", null, Tones.all(c)))
                    .setSmallIcon(R.drawable.ic_notify).setContentTitle(n.who)
                    .setContentText(CallRules.label(n.video)).setCategory(Notification.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true).setAutoCancel(true)
                    .setContentIntent(answer).setFullScreenIntent(full, true)
                    .setTimeoutAfter(CallRules.RING_MS).build()
                legacy.flags = legacy.flags or Notification.FLAG_INSISTENT
                NotificationManagerCompat.from(c).notify(NOTE_ID, legacy)
            } catch (_: SecurityException) {
            }
        }
    }

    /**
     * `lock` travels as EXTRA_LOCK. `post` always passes false.
     */
    fun answerIntent(c: Context, n: Now, lock: Boolean) =
        Intent(c, CallAnswer::class.java).putExtra(EXTRA_CO, n.co).putExtra(EXTRA_LOCK, lock)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** 停铃；给了 co 时只停与之匹配的当前来电。 */
    fun stop(c: Context, co: String? = null, endId: Long? = null): Boolean {
        val cur = now(c)
        // With a co given, it stops only when a stored call exists and `CallRules.ends` matches
        // it; without a co, it always stops.
        if (co != null && !(cur != null && CallRules.ends(cur.co, cur.id, co, endId))) return false
        c.getSharedPreferences(P, 0).edit().clear().apply()
        NotificationManagerCompat.from(c).cancel(NOTE_ID)
        // The store is cleared before the screen closes, so a later `now` call returns null.
        IncomingActivity.close()
        return true
    }

    /** 字母头像：本地画出的圆底首字母图。 */
    fun avatar(name: String, size: Int = 192): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val r = size / 2f
        cv.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0F6B5C.toInt() })
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = size * 0.46f; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically. For example, ascent -80 and descent 20 place the baseline at r + 30.
        cv.drawText(CallRules.initial(name), r, r - (tp.descent() + tp.ascent()) / 2f, tp)
        return bmp
    }

    fun userAgent(c: Context): String = ua(c)
    /**
     * A user agent stored by `rememberUa` wins. Otherwise it is the system http.agent, or
     * "Android", plus the suffix.
     */
    private fun ua(c: Context): String =
        c.getSharedPreferences("ringua", 0).getString("ua", null)
            ?: (System.getProperty("http.agent") ?: "Android") + " " + Rules.uaSuffix("1.1.9", "site")
    fun rememberUa(c: Context, ua: String) {
        c.getSharedPreferences("ringua", 0).edit().putString("ua", ua).apply()
    }

    private fun open(c: Context, url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so `resolve` can read the Location header itself.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.requestMethod = method
        conn.setRequestProperty("User-Agent", ua(c))
        CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
        return conn
    }

    /** 短链经 Location 解出完整开会链接；非短链直接取 id。失败返回 null。 */
    fun resolve(c: Context, url: String): Long? {
        if (!CallRules.isShortLink(url)) return CallRules.idOf(url)
        return try {
            val conn = open(c, url, "GET")
            try {
                // Any status outside 3xx, including a 200, means there is no redirect to resolve.
                if (conn.responseCode !in 300..399) return null
                val loc = conn.getHeaderField("Location") ?: return null
                // A relative Location is resolved against the short link before the id is
                // extracted.
                CallRules.idOf(URL(URL(url), loc).toString())
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            // Network, parsing and URL errors all end up as null.
            null
        }
    }

    fun hang(c: Context, co: String, id: Long): Boolean = try {
        val conn = open(c, CallRules.hangUrl(co, id), "POST")
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Origin is the co value with trailing slashes removed.
            conn.setRequestProperty("Origin", co.trimEnd('/'))
            conn.setRequestProperty("X-Hz-Mobile", "1")
            conn.outputStream.use { it.write("{}".toByteArray()) }
            // Only a 2xx status counts as hung up; reading the status is also what sends the
            // request.
            conn.responseCode in 200..299
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        // Any exception, including a bad URL or a timeout, returns false.
        false
    }
}
