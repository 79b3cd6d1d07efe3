/*
 * Keeps a referral code with its save time in shared preferences; get returns it only within seven
 * days.
 */
package ai.selrano.app

import android.content.Context

/**
 * 推荐码：记下后七天内有效。
 */
object Ref {
  private const val P = "hz"

  fun get(c: Context): String? {
    val p = c.getSharedPreferences(P, Context.MODE_PRIVATE)
    val v = p.getString("ref", null) ?: return null
    // A missing ref_at reads as 0, so the age is huge and the code counts as expired.
    val at = p.getLong("ref_at", 0)
    // 超过七天就不算了
    return if (System.currentTimeMillis() - at < 7L * 24 * 3600 * 1000) v else null
  }

  fun set(c: Context, code: String) = c.getSharedPreferences(P, Context.MODE_PRIVATE)
    .edit().putString("ref", code).putLong("ref_at", System.currentTimeMillis()).apply()
}
