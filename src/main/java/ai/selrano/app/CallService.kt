/*
 * A foreground service keeps an ongoing call notification up while a call is active, and callers
 * switch it on or off through set, which passes video and since as extras. Each start command
 * rebuilds the notification, whose tap reopens MainActivity with the call-show flag. It then
 * promotes the service to foreground with the microphone type, plus the camera type for video.
 */
package ai.selrano.app

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * 通话保活前台服务：通话进行中挂一条常驻通知，点它回到 App。
 */
class CallService : Service() {

    companion object {
        /** 启停保活：on 时前台启动服务（失败忽略），否则停止。 */
        fun set(c: Context, on: Boolean, video: Boolean, since: Double = 0.0) {
            // onStartCommand reads these extras back; since is passed as a Double and truncated to
            // milliseconds for the notification's start time.
            val i = Intent(c, CallService::class.java)
                .putExtra("video", video).putExtra("since", since)
            // Any start failure is swallowed, so callers get no error; stopping reuses the same
            // intent, and its extras play no part.
            if (on) runCatching { c.startForegroundService(i) } else c.stopService(i)
        }
    }

    /**
     * Binding is refused, so the service is controlled only through start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent falls back to a voice call with no start time.
        val video = intent?.getBooleanExtra("video", false) ?: false
        val since = intent?.getDoubleExtra("since", 0.0) ?: 0.0

        // 点回 → 把 App 拉到前台，并带上回到通话的标记。
        val tap = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ai.selrano.app.CALL_SHOW", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Posted on the "ongoing" channel; the tap PendingIntent uses request code 1 with
        // FLAG_UPDATE_CURRENT, so repeated starts refresh the same intent's extras.
        val notif = NotificationCompat.Builder(this, "ongoing")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (video) "视频通话中，点这里回到通话" else "语音通话中，点这里回到通话")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(tap)
            .apply {
                // since>0：以通话开始时刻为起点显示计时。
                if (since > 0) { setWhen(since.toLong()); setShowWhen(true); setUsesChronometer(true) }
            }
            .build()

        // 视频通话加摄像头类型，始终带麦克风类型。
        val ct = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Service types are passed only on API 30 and later; below that 0 is passed.
            var flags = 0
            if (video) flags = flags or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            flags = flags or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            flags
        } else 0
        // 前台启动失败就自行停止。
        try {
            // ID 7 is reused on every start, so a repeated set call updates the existing
            // notification instead of posting a second one.
            ServiceCompat.startForeground(this, 7, notif, ct)
        } catch (e: Exception) {
            // Stopping here keeps the service from staying started without foreground state.
            stopSelf()
        }
        // 非 STICKY：被滑掉/杀掉不自起。
        return START_NOT_STICKY
    }
}
