/*
 * Keeps a small queue of crash reports as a JSON array in a file in the app's files directory,
 * holding at most the newest five. install wraps the default uncaught-exception handler so each
 * crash is written before the previous handler runs. On API 30 and above it also reads past
 * process exits and queues crashes, ANRs and native crashes newer than the last timestamp it
 * recorded. add, pending and sent are synchronized on the object, so reads and rewrites of the
 * file don't interleave.
 */
package ai.selrano.app

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 崩溃兜底：未捕获异常当场登记进等发队列；被系统直接结束的进程（崩溃 / ANR / native 崩溃）
 * 运行时抓不到，靠 ApplicationExitInfo 在下次启动时回溯登记。
 */
object CrashLog {
    /**
     * Used both as the number of exit records requested and as the maximum number of entries kept
     * in the queue.
     */
    private const val MAX = 5
    /**
     * Maximum length, in characters, of a trace and of an entry's text.
     */
    private const val TEXT = 6000
    private const val FILE = "crash.json"
    private const val SEEN = "crash_exit_seen"
    private const val P = "hz"

    // 等发队列是否已经交出去
    @Volatile var handedOut = false

    /** 接在原有的未捕获异常处理之前：先记下，再交给原处理 */
    fun install(c: Context) {
        val app = c.applicationContext
        // The previous handler is captured first so the chain still reaches it; if there was none,
        // nothing runs after the report is written.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { add(app, "crash", "线程 ${t.name}\n${Log.getStackTraceString(e)}") }
            old?.uncaughtException(t, e)
        }
        // A failure while reading exit reasons is swallowed so that install itself never throws.
        runCatching { exitReasons(app) }
    }

    /** 回溯上次看过之后的进程退出记录，把崩溃 / ANR / native 崩溃连同 trace 记进等发队列 */
    @TargetApi(30)
    private fun exitReasons(c: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val am = c.getSystemService(ActivityManager::class.java) ?: return
        val sp = c.getSharedPreferences(P, 0)
        // The newest exit timestamp already queued. On first run it is 0, so every returned record
        // counts as new.
        val seen = sp.getLong(SEEN, 0L)
        var top = seen
        // top advances for every newer record, including reasons that are skipped, so those
        // records are not examined again.
        am.getHistoricalProcessExitReasons(c.packageName, 0, MAX).forEach { ri ->
            if (ri.timestamp <= seen) return@forEach
            top = maxOf(top, ri.timestamp)
            val kind = when (ri.reason) {
                ApplicationExitInfo.REASON_CRASH -> "crash"
                ApplicationExitInfo.REASON_ANR -> "anr"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                else -> return@forEach
            }
            // The trace is null when there is no stream or reading fails, and is cut to TEXT
            // characters.
            val trace = runCatching {
                ri.traceInputStream?.use { it.readBytes().decodeToString().take(TEXT) }
            }.getOrNull()
            // Passing the exit's timestamp makes the entry carry the time of the crash, not the
            // time of this launch.
            add(c, kind, "进程 ${ri.processName}：${ri.description ?: ""}\n${trace.orEmpty()}".trim(), ri.timestamp)
        }
        // 记下看过的最新时间，下次不重复登记
        if (top > seen) sp.edit().putLong(SEEN, top).apply()
    }

    @Synchronized fun add(c: Context, kind: String, text: String, at: Long = System.currentTimeMillis()) {
        val arr = pending(c)
        val item = JSONObject().put("at", at).put("kind", kind).put("text", text.take(TEXT))
            .put("ver", "1.1.9").put("code", 137)
            .put("os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) ${Build.DISPLAY}".take(120))
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
        // 只攒最近几条
        val keep = JSONArray()
        // Keeps the last MAX-1 old entries before appending the new one, so the queue never
        // exceeds MAX. For example, with 7 stored entries, from = 7-4 = 3, so indices 3..6 are
        // kept plus the new entry, giving 5.
        val from = maxOf(0, arr.length() - (MAX - 1))
        for (i in from until arr.length()) keep.put(arr.get(i))
        keep.put(item)
        // The whole file is rewritten on each add.
        File(c.filesDir, FILE).writeText(keep.toString())
    }

    /**
     * A missing or unparsable file yields an empty array.
     */
    @Synchronized fun pending(c: Context): JSONArray =
        runCatching { File(c.filesDir, FILE).let { if (it.exists()) JSONArray(it.readText()) else JSONArray() } }
            .getOrDefault(JSONArray())

    /** 只删已发出去的前 n 条，之后新登记的留着 */
    @Synchronized fun sent(c: Context, n: Int) {
        val arr = pending(c)
        // When n is zero or negative, the file is left as it is.
        if (n <= 0) return
        val left = JSONArray()
        for (i in n until arr.length()) left.put(arr.get(i))
        val f = File(c.filesDir, FILE)
        // With 5 pending and n=5 the file is deleted; with n=2, indices 2..4 are rewritten.
        if (left.length() == 0) f.delete() else f.writeText(left.toString())
    }
}
