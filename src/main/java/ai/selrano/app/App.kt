package ai.selrano.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri

/** 进程入口：先接住崩溃，再建好各通知通道，最后起推送。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        channels()
        Push.init(this)
    }

    /** 代码里会往这些通道发通知：来电三档铃声、消息三档提示音、紧急、一般、待命、通话中。 */
    private fun channels() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        fun sound(raw: Int) = Uri.parse("android.resource://$packageName/$raw")
        fun attrs(usage: Int) = AudioAttributes.Builder().setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val list = ArrayList<NotificationChannel>()
        for (t in listOf("a", "b", "c")) {
            list += NotificationChannel("call_$t", "来电铃声 ${t.uppercase()}", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(sound(Tones.ringRaw(t)), attrs(AudioAttributes.USAGE_NOTIFICATION_RINGTONE))
                enableVibration(true); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            list += NotificationChannel("chat_$t", "消息提示音 ${t.uppercase()}", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(sound(Tones.msgRaw(t)), attrs(AudioAttributes.USAGE_NOTIFICATION))
            }
        }
        list += NotificationChannel("urgent", "紧急通知", NotificationManager.IMPORTANCE_HIGH)
        list += NotificationChannel("normal", "一般通知", NotificationManager.IMPORTANCE_DEFAULT)
        list += NotificationChannel("listen", "待命接听来电", NotificationManager.IMPORTANCE_MIN)
        list += NotificationChannel("ongoing", "通话中", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannels(list)
    }
}
