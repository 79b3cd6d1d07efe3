/*
 * Starts listening after boot or after this app is updated; any other action is ignored, and
 * Listen.start applies its own checks.
 */
package ai.selrano.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 开机（及升级后）自启待命。
class ListenBoot : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Intent.ACTION_BOOT_COMPLETED && i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Listen.start(c)
    }
}
