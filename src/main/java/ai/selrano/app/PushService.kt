/*
 * Handles incoming Firebase pushes and drops any whose url matches no saved company. CallRules
 * then picks one action from the message kind and from whether the user is looking at that same
 * site. The action either stops a ring, stays quiet, lets Ring ring, or falls through to a
 * notification. New tokens are passed to Push.got.
 */
package ai.selrano.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * 收到推送：url 匹配不到已存的公司，整条丢掉。你正在用的那家只撤响铃不弹，其余的响铃或落成通知。
 *
 * 铃声交给系统：我们只传通道 id。
 */
class PushService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    Push.got(token)
  }

  override fun onMessageReceived(m: RemoteMessage) {
    val d = m.data
    val url = d["url"] ?: return

    val their = Rules.companyFor(url, Companies.list(this)) ?: return // 匹配不到已存公司，整条丢
    val now = Companies.current(this)
    val kind = d["kind"] ?: "normal"

    // The flag is true only when MainActivity is visible, a current company exists, and it is the
    // same site as the matched one.
    when (CallRules.act(kind, MainActivity.visible && now != null && Rules.sameSite(their, now))) {
      CallRules.Act.END -> { // 结束：撤掉响铃
        // The id is parsed as a Long, so a missing or non-numeric id passes null.
        Ring.stop(this, their, d["id"]?.toLongOrNull())
        return
      }
      CallRules.Act.QUIET -> { // 你正在用它：不弹，但要把正在响的撤掉
        if (kind == "call") Ring.stop(this, their)
        return
      }
      // 你不在它那儿：可能是电话。响铃交给 Ring；没响，才往下落成一条通知。
      CallRules.Act.RING -> if (Ring.incoming(this, their, url, d["title"], d["body"], d["call"], tone = d["tone"])) return
      CallRules.Act.OTHER -> {}
    }
    // For the tone, an explicit "tone" value wins; otherwise it comes from the parsed "call"
    // payload, if any.
    val ch = CallRules.channel(kind, d["tone"] ?: CallRules.parse(d["call"])?.tone, Tones.all(this))

    val open = Intent(this, PushOpen::class.java).apply {
      putExtra("url", url)
      putExtra("kind", kind)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // 按 url 取 id：不同链接的通知不互盖
    val nid = url.hashCode() and 0x7fffffff
    val pi = PendingIntent.getActivity(this, nid, open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    val n = NotificationCompat.Builder(this, ch)
      .setSmallIcon(R.drawable.ic_notify)
      .setColor(0xFF0F6B5C.toInt())
      .setContentTitle(d["title"] ?: getString(R.string.app_name))
      .setContentText(d["body"] ?: "")
      .setStyle(NotificationCompat.BigTextStyle().bigText(d["body"] ?: ""))
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setGroup(d["group"])
      .setCategory(if (kind == "call") NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(if (ch != "normal") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
      // 电话一分钟不摘，就自己撤掉
      .apply { if (kind == "call") setTimeoutAfter(CallRules.RING_MS) }
      .build()

    try {
      // Without notification permission, notify throws SecurityException, which is caught here.
      NotificationManagerCompat.from(this).notify(nid, n)
    } catch (_: SecurityException) {
      // 没有通知权限：不弹
    }
  }
}
