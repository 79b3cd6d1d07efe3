/*
 * Builds a screen in code where the user either types a company code or a full https address.
 * submit validates the input through Rules. An address goes straight to done, while a code is
 * looked up by find on a background thread, with the button disabled and a spinner shown, and the
 * result is handled on the UI thread. find returns a pair whose first part is an origin and whose
 * second part is a message for the user; when neither is set, submit shows the "none" message.
 * done saves the origin with Companies.setCurrent, opens MainActivity and closes this screen.
 */
package ai.selrano.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * 进入公司的系统：填公司代码（向服务端查网址）或直接填完整 https 网址。
 */
class EnterActivity : AppCompatActivity() {
    /**
     * The keys are the state values returned by the lookup service, except "down", which find also
     * uses locally when the service says ok but its address is rejected.
     */
    companion object {
        // 服务端返回的 state 对应给用户看的提示
        val TEXT = mapOf(
            "none" to "没有找到这个公司代码，请检查拼写，或问公司管理员",
            "off" to "这家公司的系统已停用，请联系专属销售",
            "wait" to "这家公司的系统还没开好，请稍后再试",
            "limit" to "试得太多了，请过 10 分钟再试",
            "down" to "现在查不了公司代码，请稍后再试",
        )
    }

    /**
     * Starts true to match the first radio button, which is checked; the group's listener updates
     * it on later changes.
     */
    private var codeMode = true
    private lateinit var field: EditText
    private lateinit var note: TextView
    private lateinit var go: Button
    private lateinit var spin: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        // Converts dp to pixels using the screen density.
        fun Int.dp() = (this * d).toInt()

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24.dp(), 48.dp(), 24.dp(), 24.dp()) }
        // 避开系统栏和软键盘，免得按钮被压住
        ViewCompat.setOnApplyWindowInsetsListener(box) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Padding is recomputed from the base values each time rather than added to the
            // current padding, so repeated inset callbacks don't accumulate.
            v.setPadding(24.dp(), 32.dp() + b.top, 24.dp(), 24.dp() + b.bottom)
            // The insets are returned unconsumed, so children still receive them.
            i
        }

        box.addView(TextView(this).apply { text = "进入您公司的系统"; textSize = 22f })

        box.addView(RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The ids 1 and 2 are fixed because the listener below compares the checked id with 1.
            addView(RadioButton(this@EnterActivity).apply { text = "公司代码"; id = 1; isChecked = true })
            addView(RadioButton(this@EnterActivity).apply { text = "填完整网址"; id = 2 })
            setOnCheckedChangeListener { _, id -> codeMode = id == 1; modeChanged() }
        })

        field = EditText(this).apply {
            setSingleLine(); imeOptions = EditorInfo.IME_ACTION_GO
            // Returns true only for the Go action, so other editor actions keep their default
            // handling.
            setOnEditorActionListener { _, a, _ -> if (a == EditorInfo.IME_ACTION_GO) { submit(); true } else false }
        }
        box.addView(field)

        go = Button(this).apply { text = "进入"; setOnClickListener { submit() } }
        box.addView(go)

        spin = ProgressBar(this).apply { visibility = View.GONE }
        box.addView(spin)

        note = TextView(this).apply { textSize = 13f; gravity = Gravity.START }
        box.addView(note)

        setContentView(box)
        // Applies the hint, input type and note for the starting mode; the initial checked state
        // is set before the listener exists, so the listener never reports it.
        modeChanged()
    }

    private fun modeChanged() {
        field.hint = if (codeMode) "公司代码（问公司管理员）" else "平时打开系统的网址，例如 https://erp.example.com"
        field.inputType = if (codeMode)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        // Passing false shows the note in grey as guidance, not as an error.
        say(if (codeMode) "公司代码是小写字母和数字（3 到 20 位）。" else "只认 https 网址。", false)
    }

    private fun say(msg: String, bad: Boolean) {
        note.text = msg
        // Errors are shown in red and guidance in grey.
        note.setTextColor(if (bad) Color.rgb(185, 28, 28) else 0xFF888888.toInt())
    }

    private fun submit() {
        val raw = field.text.toString().trim()
        if (!codeMode) {
            // A null result means the address was rejected.
            val u = Rules.origin(raw)
            if (u == null) { say("网址不对：要 https 开头，填平时打开系统的那个网址", true); return }
            done(u); return
        }
        if (!Rules.isCode(raw)) {
            say("公司代码只能是小写字母和数字（3 到 20 位）；用自己域名的公司点上面「填完整网址」", true); return
        }
        // Disabling the button stops a second lookup from starting while one is running.
        go.isEnabled = false; spin.visibility = View.VISIBLE
        val code = raw.lowercase()
        // The network call runs off the main thread; its result is applied to the views through
        // runOnUiThread.
        thread {
            val (url, msg) = find(code)
            runOnUiThread {
                go.isEnabled = true; spin.visibility = View.GONE
                // A null message falls back to the "none" text.
                if (url != null) done(url) else say(msg ?: TEXT["none"]!!, true)
            }
        }
    }

    private fun done(u: String) {
        Companies.setCurrent(this, u)
        // These flags bring an existing MainActivity to the top and clear any activities above it.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        // Finishing means that Back from MainActivity does not return to this screen.
        finish()
    }

    /**
     * 查 url。连不上或服务端出意外 → 兜底本机规则。服务端给了答案（无码/停用/未开通/限流）
     * → 不走规则，把原因摆给用户。
     */
    private fun find(code: String): Pair<String?, String?> = try {
        // The code is URL-encoded into the query string.
        val c = URL("https://app.enter-service.example/enter/find?code=${URLEncoder.encode(code, "UTF-8")}")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        c.setRequestProperty("X-HZ-App", "1")
        c.setRequestProperty("User-Agent", Rules.uaSuffix("1.1.9", "site"))
        val status = c.responseCode
        // For status 400 or above the body is read from the error stream; a missing stream gives
        // empty text.
        val body = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        // Only 200 and 429 are parsed; for example, a 500 falls back to Rules.originOf with no
        // message.
        if (status != 200 && status != 429) return Rules.originOf(code) to null   // 其他状态：走本机规则
        // A body that is not JSON throws here and is handled by the catch below, which falls back
        // to the local rule.
        val j = JSONObject(body)
        if (j.optBoolean("ok")) {
            val u = Rules.origin(j.optString("url"))
            // The service said ok but returned an address that Rules rejects, so the user sees the
            // "down" message.
            if (u != null) u to null else null to TEXT["down"]
        } else null to (TEXT[j.optString("state")] ?: TEXT["none"])   // 429 也落这
    } catch (_: Exception) {
        // Any exception, including timeouts, falls back to the local rule for the code.
        Rules.originOf(code) to null   // 连不上：规则兜底
    }
}
