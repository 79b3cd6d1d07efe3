/*
 * Runs a foreground service that keeps one long-poll thread per listened site, sending the last
 * seen call id with the WebView's cookies. Each answer is stored per site in last, and decide asks
 * ListenRules whether to ring, stop or do nothing, then drives Ring. The maps are shared with
 * worker threads and guarded by the service's own monitor. Sleeps go through a separate lock and
 * condition, so a returning network or onDestroy can wake every thread at once. The last thread to
 * leave stops the service.
 */
package ai.selrano.app

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * 来电守护：前台服务里为每个要听的站开一条长轮询线程，
 * 判断交给 ListenRules，响铃和停铃交给 Ring。
 * 网络恢复时（NetworkCallback）立刻唤醒等待中的线程。
 */
class ListenService : Service() {

    private val workers = HashMap<String, Thread>()  // 站 → 守着它的线
    private val shown = HashMap<String, Long>()      // 站 → 已经在响的来电 id
    private val last = HashMap<String, JSONObject?>()  // 站 → 上次 poll 答复里的 ring
    /**
     * Volatile because worker threads read it after every nap while onDestroy clears it on the
     * main thread.
     */
    @Volatile private var alive = true
    /**
     * Used only by nap and wake, kept apart from the service monitor so sleeping threads never
     * block decide or sync.
     */
    private val gate = ReentrantLock()
    private val woke = gate.newCondition()
    private var net: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        Listen.service = this
    }

    /**
     * The notification is posted before anything else, because a service started for the
     * foreground must post it promptly; START_STICKY asks the system to restart the service if it
     * is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground()
        // With listening off, the service stops itself and asks not to be restarted.
        if (!Listen.on(this)) { stopSelf(); return START_NOT_STICKY }
        alive = true
        watchNet()
        sync()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 前台服务通知。 */
    private fun foreground() {
        val tap = PendingIntent.getActivity(this, 5,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, "listen")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("AI跨境链 正在接收来电")
            .setContentText("")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(tap)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // 14 及以上要声明前台服务种类
                startForeground(9, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else startForeground(9, n)
        } catch (e: Exception) {
            // 起不了前台服务就停下，开关照留着
            stopSelf()
        }
    }

    /** 把该听的站都配上线程，已经在守着的不动；线程死了会在这里重新起。 */
    @Synchronized
    private fun sync() {
        // Runs under the service monitor, the same lock worker threads take when they remove
        // themselves.
        for (co in Companies.list(this)) {
            // Sites with a live thread are left alone; a site with a missing or finished thread
            // gets a new one.
            if (workers[co]?.isAlive == true) continue
            val t = Thread({ loop(co) }, "listen")
            workers[co] = t
            t.start()
        }
    }

    /** 一个站的长轮询循环。 */
    private fun loop(co: String) {
        // have is the last call id seen and sent back to the server; bad counts consecutive
        // failures and picks the backoff delay.
        var have = 0L
        var bad = 0
        // Checked every round, so turning listening off or dropping the site ends the thread after
        // the current poll or nap.
        while (alive && Listen.on(this) && Companies.list(this).any { Rules.sameSite(it, co) }) {
            val t0 = System.currentTimeMillis()
            val (code, body) = try {
                poll(co, have)
            } catch (e: Exception) {
                // The current count is used before it is raised, so the first failure waits
                // backoff(0) and the second waits backoff(1); a false nap means the service is
                // gone.
                if (!nap(ListenRules.backoff(bad++))) break
                continue
            }
            if (ListenRules.loggedOut(code)) break   // 登出了就不再听
            if (ListenRules.off(code)) {              // 该站没开来电：半小时后再看
                if (!nap(ListenRules.OFF_MS)) break
                continue
            }
            if (code !in 200..299) {
                // Same order as the exception path: wait by the current count, then raise it.
                if (!nap(ListenRules.backoff(bad))) break; bad++; continue
            }
            bad = 0
            // A body that cannot be parsed, or one with no ring, gives null, which counts as id 0.
            val ring = try { JSONObject(body).optJSONObject("ring") } catch (e: Exception) { null }
            val id = ring?.optLong("id", 0) ?: 0L
            // Stored first because decide reads the answer back from last, which also lets kick
            // replay it later.
            synchronized(this) { last[co] = ring }
            decide(co)
            // 服务端立刻回了同样的答复：歇一会儿，免得空转
            if (id == have && System.currentTimeMillis() - t0 < 1000 && !nap(2000)) break
            // For example, after a ring with id 7, the next poll posts have 7.
            have = id; bad = 0
        }
        synchronized(this) { workers.remove(co); last.remove(co) }
        // 最后一条线退出时停掉服务
        if (synchronized(this) { workers.isEmpty() }) stopSelf()
    }

    /** 按该站最后一次答复决定响铃、停铃或不动。 */
    @Synchronized
    private fun decide(co: String) {
        val ring = last[co]
        // Ids of zero or below count as no call.
        val id = ring?.optLong("id", 0L)?.takeIf { it > 0 }
        // 前台正在看同一个站
        val showing = MainActivity.visible && Companies.current(this)?.let { Rules.sameSite(it, co) } == true
        val act = ListenRules.next(id, shown[co], showing)
        when (act) {
            is ListenRules.Act.Show -> {
                shown[co] = act.id
                // 只接受站内相对路径，否则用默认的通话页
                val base = co.trimEnd('/')
                // For a site ending in a slash with no usable url and call 7, the slash is trimmed
                // and /chat/call/7 is appended.
                val url = ring?.optString("url")?.takeIf { it.startsWith("/") }
                    ?: "/chat/call/${act.id}"
                Ring.incoming(this, co, base + url,
                    ring?.optString("who"), null,
                    ring.toString(), "bg")
            }
            is ListenRules.Act.Stop -> { shown.remove(co); Ring.stop(this, co, act.id) }
            // When the app is in front on this site and a call id is present, the ringing record
            // for the site is dropped.
            ListenRules.Act.None -> if (showing && id != null) shown.remove(co)
        }
    }

    /** 立刻按已有答复把各站重新判一遍，不等下次 poll。 */
    fun kick() {
        // Runs off the caller's thread. The keys are copied under the monitor because worker
        // threads add and remove entries, and each decide takes the monitor again on its own.
        Thread {
            val cos = synchronized(this) { last.keys.toList() }
            for (co in cos) decide(co)
        }.start()
    }

    /** 带着 WebView 的 cookie 向该站长轮询一次，返回状态码和正文。 */
    private fun poll(co: String, have: Long): Pair<Int, String> {
        val url = "${co.trimEnd('/')}/app/call/bg"
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a redirect comes back as its own status code for
            // ListenRules to judge.
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000
            c.readTimeout = ListenRules.READ_MS   // 要长于请求里的 wait
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("User-Agent", Ring.userAgent(this))
            CookieManager.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Hz-Mobile", "1")
            c.outputStream.use { it.write(JSONObject().put("have", have).put("wait", ListenRules.WAIT).toString().toByteArray()) }
            val code = c.responseCode
            // Non-2xx answers return an empty body, and the loop looks only at their code.
            val body = if (code in 200..299) c.inputStream.bufferedReader().use { it.readText() } else ""
            return code to body
        } finally { c.disconnect() }
    }

    /** 可被唤醒的 sleep。醒了回来看 alive——服务关了，守的人也关。 */
    private fun nap(ms: Long): Boolean {
        // await releases the lock while waiting and returns early when wake signals; a swallowed
        // interrupt also ends the wait early.
        gate.withLock {
            try { woke.await(ms, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) {}
        }
        return alive
    }

    private fun wake() { gate.withLock { woke.signalAll() } }

    private fun watchNet() {
        // Registered once per instance; if registration throws, net is cleared so a later start
        // command tries again.
        if (net != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        net = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { wake() }  // 网络一回来立刻重连，不等退避
        }
        try { cm.registerDefaultNetworkCallback(net!!) } catch (e: Exception) { net = null }
    }

    override fun onDestroy() {
        // alive is cleared before wake, so every woken thread gets false from nap; a thread inside
        // poll leaves at its next check.
        alive = false; wake()
        net?.let { try { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } catch (e: Exception) {} }
        net = null
        // Cleared only if it still points here, so a newer instance is not unset.
        if (Listen.service === this) Listen.service = null
        super.onDestroy()
    }
}
