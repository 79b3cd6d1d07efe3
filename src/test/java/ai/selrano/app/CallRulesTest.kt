/*
 * Pins down the pure call rules in CallRules with plain JUnit and no Android runtime: reading the
 * call JSON, picking a notification channel, naming the caller, building and reading call URLs,
 * matching repeat rings and choosing what a push does. Each assert maps literal inputs to exact
 * outputs, so any change in CallRules' string formats shows up here.
 */
package ai.selrano.app

import ai.selrano.app.CallRules.Act
import ai.selrano.app.CallRules.Call
import org.junit.Assert.*
import org.junit.Test

// 来电纯规则：解析、通道、名字、坐标、铃与挂断的判定
class CallRulesTest {
    private val co = "https://acme.platform.example"
    private val r = CallRules

    @Test fun parse() {
        assertEquals(Call(42, true, "Li \"A\"\n张\\x", true, "b"),
            r.parse("""{"id": "42","kind":"video","who":"Li \"A\"\n\u5f20\\x","mode":"meet","tone":"b"}"""))
        // An unknown tone "z" comes back null and a missing who becomes the empty name.
        assertEquals(Call(7, false, "", false, null), r.parse("""{"id":7,"kind":"voice","tone":"z"}"""))
        // Who is trimmed, and a payload with no id and no kind still parses, leaving those null.
        assertEquals(Call(null, null, "Bo", false), r.parse("""{"who":" Bo "}"""))
        // With neither id nor who there is nothing to ring, so parse gives null, as it does for
        // blank input.
        assertNull(r.parse("""{"kind":"voice"}"""))
        assertNull(r.parse(" "))
    }

    @Test fun toneChannelWhoLabel() {
        assertEquals("call_b", r.channel("call", "b", mapOf("ring" to "c")))
        assertEquals("call_c", r.channel("call", null, mapOf("ring" to "c")))
        assertEquals("call_a", r.channel("call", "x", mapOf("ring" to "x")))
        assertEquals("chat_c", r.channel("chat", null, mapOf("ring" to "a")))
        assertEquals("urgent", r.channel("urgent", "a", emptyMap()))
        assertEquals("normal", r.channel("todo", "a", emptyMap()))
        assertEquals("Ann", r.who(Call(1, null, "Ann", false), "工作沟通：Bob 在呼叫您"))
        assertEquals("张三", r.who(null, "工作沟通：张三 在呼叫您"))
        assertEquals("", r.who(Call(1, null, "", false), "hi"))
        assertEquals(listOf("视频通话", "语音通话", "通话"), listOf(true, false, null).map(r::label))
    }

    @Test fun urls() {
        assertEquals(42L, r.idOf("$co/chat/call/42?x=1"))
        assertNull(r.idOf("$co/chat/calls/42"))
        assertNull(r.idOf("https://a b/chat/call/42"))
        assertTrue(r.isShortLink("$co/s/Ab3"))
        assertFalse(r.isShortLink("$co/s/Ab3/x"))
        // answerUrl drops the trailing slash and adds answer=1 for a one-to-one call, leaves it
        // off for a group, and returns the fallback URL when the id is null.
        assertEquals("$co/chat/call/9?answer=1", r.answerUrl("$co/", "$co/x", 9))
        assertEquals("$co/chat/call/9", r.answerUrl(co, "$co/x", 9, group = true))
        assertEquals("$co/x", r.answerUrl(co, "$co/x", null))
        // withVia joins with & or ? as needed, and via "push" leaves the URL untouched.
        assertEquals("$co/c?answer=1&via=bg&rang=5", r.withVia("$co/c?answer=1", "bg", 5))
        assertEquals("$co/c?via=bg&rang=5", r.withVia("$co/c", "bg", 5))
        assertEquals("$co/c", r.withVia("$co/c", "push", 5))
        assertEquals("$co/chat/call/9/hang", r.hangUrl("$co/", 9))
    }

    @Test fun sameEndsAct() {
        // same holds from the first ring time up to 65000 ms later (1000 → 66000 true, 66001
        // false), never for an earlier time, and a null id counts as a match. A different id or
        // port means a different call.
        assertTrue(r.same(co, 9, 1000, co, null, 66_000))
        assertFalse(r.same(co, 9, 1000, co, 9, 66_001))
        assertFalse(r.same(co, 9, 1000, co, 9, 999))
        assertFalse(r.same(co, 9, 1000, co, 8, 2000))
        assertFalse(r.same("$co:8443", 9, 1000, co, 9, 2000))
        // A null end id ends whichever call is ringing; a different id does not.
        assertTrue(r.ends(co, 9, co, null))
        assertFalse(r.ends(co, 9, co, 8))
        assertEquals(listOf(Act.END, Act.QUIET, Act.RING, Act.OTHER), listOf(
            r.act("call_end", true), r.act("call", true),
            r.act("call", false), r.act("chat", false)))
    }
}
