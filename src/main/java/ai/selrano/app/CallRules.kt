/*
 * Turns push-payload text into a Call by pulling fields out with regular expressions, then feeds
 * helpers that pick a notification channel, build the answer, hang and return URLs, and decide
 * whether a push rings, stays quiet or ends a ringing call. Everything is pure. parse relies on
 * str and unesc to read and unescape string fields, and the ring-matching checks take the current
 * time from the caller. A typical path is parse, then who, initial and label for display,
 * answerUrl or hangUrl for the buttons, and same or ends to match later events against the stored
 * ring.
 */
package ai.selrano.app

import java.net.URI

/**
 * 推送来电的纯逻辑：从推送 data 取字段、按语调选通道、拼通话坐标、判定铃与挂断。
 * 不碰 android 类型，不碰时钟——now 由调用方传，便于测试。
 */
object CallRules {

    /**
     * Fields stay nullable where the push may omit them: a null id means there is no call
     * coordinate, a null video means the kind was neither VIDEO nor VOICE, and parse caps who at
     * 40 characters.
     */
    data class Call(val id: Long?, val video: Boolean?, val who: String, val group: Boolean,
                    val tone: String? = null)

    /** 一次通话响铃窗口（毫秒）。 */
    const val RING_MS = 60_000L

    // 坐标只看 /chat/call/<id>。
    private val CALL_PATH = Regex("^/chat/call/(\\d{1,18})(?:[/?#].*)?$")
    /**
     * The lazy group takes the shortest name of 1 to 40 characters before the fixed suffix, so
     * text after the suffix never widens the capture.
     */
    private val WHO_BODY = Regex("工作沟通：(.{1,40}?) 在呼叫您")

    /** 铃（ring）与消息（msg）的默认语调。 */
    val TONE_DEFAULT = mapOf("ring" to "a", "msg" to "c")

    fun parse(json: String?): Call? {
        // Null, empty or whitespace-only input yields no call.
        val j = json?.takeIf { it.isNotBlank() } ?: return null
        // The id may be a JSON number or a quoted digit string; digits beyond Long range make
        // toLongOrNull return null instead of throwing.
        val id = Regex("\"id\"\\s*:\\s*\"?(\\d+)").find(j)?.groupValues?.get(1)?.toLongOrNull()
        val kind = j.str("kind")?.uppercase()
        val who = j.str("who")?.trim().orEmpty()
        val mode = j.str("mode")?.uppercase()
        // Kind is compared upper-cased, so "video" and "Video" both count; any other kind leaves
        // video unknown, and label then shows the generic prefix.
        val video: Boolean? = when (kind) { "VIDEO" -> true; "VOICE" -> false; else -> null }
        val tone = tone(j.str("tone"))
        // 既没有坐标 id 也没有对方名，不算来电。
        if (id == null && who.isEmpty()) return null
        // group is true only for mode MEET in any case; for example {"who":"Ann"} with no id still
        // parses to Call(null, null, "Ann", false, null).
        return Call(id, video, who.take(40), mode == "MEET", tone)
    }

    /** 只认三档语调；别的值一律当 null。 */
    fun tone(v: String?): String? = when (v) { "a", "b", "c" -> v; else -> null }

    /**
     * 按推送类型算出通知通道。call / chat 的语调：推送自带 tone 优先，没带就读本机
     * 存下的偏好（[saved]），再没有用 [TONE_DEFAULT]。
     */
    fun channel(kind: String, tone: String?, saved: Map<String, String>): String = when (kind) {
        "call" -> "call_" + (tone(tone) ?: tone(saved["ring"]) ?: TONE_DEFAULT.getValue("ring"))
        "chat" -> "chat_" + (tone(tone) ?: tone(saved["msg"]) ?: TONE_DEFAULT.getValue("msg"))
        "urgent" -> "urgent"
        else -> "normal"
    }

    /** 从推送 data 取一个字符串字段，并把 JSON 转义还原。 */
    private fun String.str(key: String): String? {
        // The capture allows escaped characters, including an escaped quote, so a who value of A
        // \"B\" comes back as A "B" after unesc.
        val m = Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(this) ?: return null
        return m.groupValues[1].unesc()
    }

    /** JSON 字符串转义还原：\n \t \uXXXX（十六进制无效则丢弃），其余反斜杠只留后一个字符。 */
    private fun String.unesc(): String = buildString {
        var i = 0
        while (i < this@unesc.length) {
            val c = this@unesc[i]
            // A lone backslash at the very end fails the length check and is copied as is.
            if (c == '\\' && i + 1 < this@unesc.length) {
                when (val n = this@unesc[i + 1]) {
                    'n' -> { append('\n'); i += 2 }
                    't' -> { append('\t'); i += 2 }
                    'u' -> {
                        if (i + 5 < this@unesc.length) {
                            val code = this@unesc.substring(i + 2, i + 6).toIntOrNull(16)
                            if (code != null) append(code.toChar())
                            i += 6
                        } else i += 2
                    }
                    else -> { append(n); i += 2 }   // \" \\ \/ 及其它反斜杠：吃掉反斜杠
                }
            } else { append(c); i++ }
        }
    }

    /** 标题里的对方名兜底：优先用结构化 who，没有再从
     *  「工作沟通：X 在呼叫您」里抠。 */
    fun who(call: Call?, body: String?): String {
        // A non-blank structured name wins; otherwise the body is matched, and a missing match or
        // blank capture gives an empty string, never null.
        if (!call?.who.isNullOrBlank()) return call!!.who
        return WHO_BODY.find(body ?: "")?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() } ?: ""
    }

    /**
     * 来电头像里的字：取对方名的【第一个字符】（含 emoji/汉字），没名给 "?"。
     * 用 codePoint 取整字——emoji 是代理对，按 String[0] 会劈成两个乱码半字。
     */
    fun initial(name: String): String {
        val n = name.trim()
        if (n.isEmpty()) return "?"
        // For example "  bob" trims to "bob" and returns "B".
        return String(Character.toChars(n.codePointAt(0))).uppercase()   // emoji 大写无影响
    }

    /** 来电标题里的通话种类前缀。 */
    fun label(video: Boolean?): String = when (video) {
        true -> "视频通话"
        false -> "语音通话"
        null -> "通话"
    }

    /** 从 URL 取通话坐标 id（/chat/call/<id>）；无坐标返回 null。 */
    fun idOf(url: String?): Long? {
        url ?: return null
        // A malformed URL counts as having no coordinate instead of throwing.
        val uri = try { URI(url) } catch (_: Exception) { return null }
        val path = uri.rawPath ?: return null
        // rawPath keeps percent-escapes, and the pattern needs the path to start with /chat/call/
        // followed by 1 to 18 digits, so /x/chat/call/5 and /chat/call/5abc give null; 18 digits
        // always fit in a Long.
        return CALL_PATH.find(path)?.groupValues?.get(1)?.toLongOrNull()
    }

    /** URL 路径是否整段符合短链形式。 */
    fun isShortLink(url: String?): Boolean {
        url ?: return false
        val path = try { java.net.URI(url).rawPath } catch (_: Exception) { return false } ?: return false
        // matches needs the whole path, so /s/abc passes while /s/abc/ and /s/ fail; the query
        // string is outside rawPath and does not matter.
        return Regex("/s/[A-Za-z0-9]+").matches(path)
    }

    /**
     * 来电屏【接听】用的坐标：有 id 自拼 /chat/call/<id>，非群通话再加 ?answer=1；
     * 无 id 退回原 url。
     */
    fun answerUrl(company: String, url: String, id: Long?, group: Boolean = false): String {
        if (id == null) return url
        return company.trimEnd('/') + "/chat/call/" + id + if (group) "" else "?answer=1"
    }

    /** 给坐标 URL 补上来路参数 via=bg&rang=<rang>；via 不是约定值时原样返回。 */
    fun withVia(url: String, via: String, rang: Long): String =
        if (via != "bg") url else url + (if (url.contains('?')) "&" else "?") + "via=bg&rang=" + rang

    /** 来电屏【拒绝】用的挂断端点：/chat/call/<id>/hang。 */
    fun hangUrl(company: String, id: Long): String =
        company.trimEnd('/') + "/chat/call/" + id + "/hang"

    /**
     * 某次【点了接听】的启动，是否就是【正在响的这通铃】。
     *   - ringCo 必须与 co 相同；
     *   - 时间窗 65s，且 now 早于 ringAt 不算；
     *   - ringId / id 任一没有就不验坐标，都有则必须一致。
     */
    fun same(ringCo: String?, ringId: Long?, ringAt: Long, co: String,
             id: Long?, now: Long): Boolean =
        ringCo != null && ringCo == co &&
        now - ringAt <= 65_000 && now >= ringAt &&
        (ringId == null || id == null || ringId == id)

    /** 推送到达时的处理：call_end 先结束；App 正显示该企业则安静；call 起铃；其余照常。 */
    enum class Act { END, QUIET, RING, OTHER }
    /**
     * Order matters here. call_end is handled even while the app shows this company, and the
     * visibility check comes before the call check, so a call push for the visible company is
     * QUIET.
     */
    fun act(kind: String, appShowsThisCompany: Boolean): Act = when {
        kind == "call_end" -> Act.END
        appShowsThisCompany -> Act.QUIET
        kind == "call" -> Act.RING
        else -> Act.OTHER
    }

    /** call_end 是否结束正在响的铃：企业相同，且两边 id 任一缺失或相等。 */
    fun ends(ringCo: String?, ringId: Long?, co: String, endId: Long?): Boolean =
        ringCo != null && ringCo == co &&
        (endId == null || ringId == null || endId == ringId)
}
