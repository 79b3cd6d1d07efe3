/*
 * Keeps the chosen ringtone and message tone in the "tones" preferences, checking them through
 * CallRules.tone on both read and write and falling back to CallRules.TONE_DEFAULT.
 */
package ai.selrano.app

import android.content.Context

// 铃声和消息提示音的选择，本地存
object Tones {
    private const val P = "tones"
    /**
     * Only keys of TONE_DEFAULT are read, and a stored value that CallRules.tone rejects falls
     * back to that key's default.
     */
    fun all(c: Context): Map<String, String> { val sp = c.getSharedPreferences(P, Context.MODE_PRIVATE); return CallRules.TONE_DEFAULT.mapValues { (k, def) -> CallRules.tone(sp.getString(k, null)) ?: def } }
    fun now(c: Context, kind: String) = all(c)[kind] ?: CallRules.TONE_DEFAULT.getValue(kind)
    // 存选择，校验在 CallRules.tone；不合格或为 null 的不存
    fun save(c: Context, ring: String? = null, msg: String? = null) = c.getSharedPreferences(P, Context.MODE_PRIVATE).edit().apply {
        listOf("ring" to ring, "msg" to msg).forEach { (k, v) -> CallRules.tone(v)?.let { putString(k, it) } }
    }.apply()
    // 铃声 id→raw 资源，未知的用 ring_a；提示音未知的用 msg_c
    fun ringRaw(t: String) = when (t) { "b" -> R.raw.ring_b; "c" -> R.raw.ring_c; else -> R.raw.ring_a }
    fun msgRaw(t: String) = when (t) { "a" -> R.raw.msg_a; "b" -> R.raw.msg_b; else -> R.raw.msg_c }
}
