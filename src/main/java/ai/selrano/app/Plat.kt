/*
 * Sends a JSON POST to the platform API on a new thread and hands the outcome to the callback on
 * the activity's UI thread, with exactly one of the result and the error message set.
 */
package ai.selrano.app

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

internal object Plat {
    /** 在后台线程 POST 到平台接口，结果回到 UI 线程；失败给可读的提示，不给原始错误串 */
    fun post(path: String, body: JSONObject, ui: Activity, cb: (JSONObject?, String?) -> Unit) {
        thread {
            var rj: JSONObject? = null
            var err: String? = null
            try {
                val c = URL("${Rules.platApi}/$path").openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 20000; c.readTimeout = 20000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("User-Agent", Rules.uaSuffix("1.1.9", "site"))
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                // The error stream may be null, which gives empty text; a body that is not JSON
                // becomes an empty object.
                val text = (if (code < 400) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.readText() ?: ""
                val js = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                // Only 200 counts as success; any other code uses the server's error field, or a
                // generic hint if that is empty.
                if (code == 200) rj = js else err = js.optString("error").ifEmpty { "暂时登录不了，请稍后再试" }
            } catch (e: Exception) {
                err = "连不上，请检查网络再试"
            }
            ui.runOnUiThread { cb(rj, err) }
        }
    }
}
