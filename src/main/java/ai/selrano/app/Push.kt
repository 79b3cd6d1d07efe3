/*
 * Sets up Firebase with built-in options only when ready() allows and no Firebase app exists yet,
 * then fetches the messaging token asynchronously and passes it to got.
 */
package ai.selrano.app

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

// FCM 推送：拿到 token 后交给 onToken。配置不齐时整套不起。
internal object Push {
    fun ready(): Boolean =
        "".isNotEmpty() && "".isNotEmpty()

    @Volatile var token: String? = null
    var onToken: ((String) -> Unit)? = null

    /** 配置齐了才初始化 Firebase 并取 token */
    fun init(c: Context) {
        if (!ready()) return
        try {
            if (FirebaseApp.getApps(c).isEmpty())
                FirebaseApp.initializeApp(c, FirebaseOptions.Builder()
                    .setApplicationId("")
                    .setApiKey("")
                    .setProjectId("")
                    .setGcmSenderId("").build())
            FirebaseMessaging.getInstance().token.addOnSuccessListener { got(it) }
        } catch (e: Exception) { token = null }
    }

    /**
     * Null or empty tokens are ignored; token is stored before onToken runs, so a listener set
     * later can still read it.
     */
    fun got(t: String?) { if (!t.isNullOrEmpty()) { token = t; onToken?.invoke(t) } }
}
