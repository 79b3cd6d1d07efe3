/*
 * Stores the visited companies and the current one in shared preferences, with the list held as
 * newline-joined text. setCurrent appends a company only when no stored entry is the same site
 * under Rules.sameSite. remove drops every same-site entry and moves the current company to the
 * first remaining entry when the current one was removed.
 */
package ai.selrano.app

import android.content.Context

/** 本机点进过的企业列表与当前企业，同站（Rules.sameSite）只记一次。 */
object Companies {
    private const val P = ""
    private const val LIST = "companies"
    private const val CUR = "company"

    /**
     * A missing or empty value gives an empty list, and blank lines are dropped.
     */
    fun list(c: Context): List<String> =
        c.getSharedPreferences(P, 0).getString(LIST, "")!!.split('\n').filter { it.isNotBlank() }

    /** 当前企业；null = 从未记录。 */
    fun current(c: Context): String? = c.getSharedPreferences(P, 0).getString(CUR, null)

    /**
     * 记录当前企业，并把**新企业**追进列表。
     * 同站（sameSite）的企业不重记。
     */
    fun setCurrent(c: Context, u: String?) {
        val sp = c.getSharedPreferences(P, 0)
        val cur = list(c).toMutableList()
        // Null clears the current company and writes the list back unchanged.
        if (u == null) { sp.edit().putString(CUR, null).putString(LIST, cur.joinToString("\n")).apply(); return }
        // When a stored entry is the same site as u, the list keeps the old entry, but u itself
        // still becomes current.
        if (cur.none { Rules.sameSite(it, u) }) cur.add(u)
        sp.edit().putString(CUR, u).putString(LIST, cur.joinToString("\n")).apply()
    }

    /** 从列表里去掉同站的企业；当前企业若被去掉，换成剩余列表的第一个。 */
    fun remove(c: Context, u: String) {
        val cur = list(c).filter { !Rules.sameSite(it, u) }
        val sp = c.getSharedPreferences(P, 0)
        val curv = current(c)
        // When nothing remains, firstOrNull sets the current company to null.
        sp.edit().putString(LIST, cur.joinToString("\n"))
            .putString(CUR, if (curv != null && Rules.sameSite(curv, u)) cur.firstOrNull() else curv).apply()
    }
}
