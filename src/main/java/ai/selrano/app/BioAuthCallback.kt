/*
 * Turns BiometricPrompt results into a "bio" event for the page: success sends an empty error, and
 * every error, whatever its code or message, sends one fixed retry hint.
 */
package ai.selrano.app

import androidx.biometric.BiometricPrompt
import org.json.JSONObject

/**
 * 生物识别结果 → JS；失败时给一句可读的提示。
 */
internal class BioAuthCallback(private val page: WebPage) :
    BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        page.event(JSONObject().put("t", "bio").put("error", ""))
    }

    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        page.event(JSONObject().put("t", "bio")
            .put("error", "没验过，请再点一次确认"))
    }
}
