/*
 * Pure helpers for the listener: retry delays, mapping HTTP status codes to logged-out or off, and
 * what to do with the shown overlay.
 */
package ai.selrano.app

// 待命守护的判定规则，纯函数。
object ListenRules {

    const val OFF_MS = 1_800_000L
    const val READ_MS = 70_000
    const val WAIT = 45

    // 失败退避（毫秒），超出上限取最后一档。
    private val BACKOFF = longArrayOf(1000, 2000, 5000, 10000, 30000, 60000)
    /**
     * The index is clamped: fails 2 gives 5000, fails 9 gives 60000, and a negative count gives
     * 1000.
     */
    fun backoff(fails: Int): Long = BACKOFF[fails.coerceIn(0, BACKOFF.size - 1)]

    // 401 或 3xx 视为已登出。
    fun loggedOut(code: Int) = code == 401 || code in 300..399

    // 403 视为已关闭。
    fun off(code: Int) = code == 403

    sealed class Act {
        object None : Act()
        data class Show(val id: Long) : Act()
        data class Stop(val id: Long) : Act()
    }

    // 弹层该怎么变：
    //   有来电且 open → 弹着的不是这路就停掉它，否则不动。
    //   有来电且没弹过这路 → 弹。
    //   无来电但弹着   → 停。
    //   其余           → 不动。
    fun next(ring: Long?, shown: Long?, open: Boolean): Act = when {
        // E.g. ring 7, shown 5, open true gives Stop(5); ring 7, shown 7 gives None.
        ring != null && open -> if (shown != null && shown != ring) Act.Stop(shown) else Act.None
        ring != null && ring != shown -> Act.Show(ring)
        ring == null && shown != null -> Act.Stop(shown)
        else -> Act.None
    }
}
