/*
 * Signs in through Google or WeChat. signIn checks that the provider is usable on this phone. It
 * then asks account/app/nonce for a nonce, its companion n, provider readiness and the Google web
 * client id. With these it gets a Google ID token or a WeChat auth code and posts it, together
 * with the extra fields, to account/app/login. Failures come back through the same callback as a
 * null reply with an error text.
 */
package ai.selrano.app

import android.app.Activity
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.security.MessageDigest

// 第三方登录取 token（谷歌/微信）
object Sso {
    fun googleOk(c: Context) = try { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS } catch (e: Exception) { false }
    /**
     * Each byte becomes two lowercase hex digits, so the digest always prints as 64 characters;
     * the input string is encoded as UTF-8.
     */
    fun sha256hex(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    fun name(prov: String) = if (prov == "wechat") "微信" else "谷歌"
    /**
     * Google is listed before WeChat, e.g. a phone that has both yields ["google", "wechat"].
     */
    fun provs(c: Context) = listOfNotNull(if (googleOk(c)) "google" else null, if (WeChat.installed(c)) "wechat" else null)

    // 第三方登录一条龙：拿 nonce→取 token 或 code→登录（extra 的字段并进 login 请求）
    fun signIn(a: Activity, prov: String, extra: JSONObject, cb: (JSONObject?, String?) -> Unit) {
        if (prov != "google" && prov != "wechat") return cb(null, "这部手机用不了这种登录")
        if (prov == "google" && !googleOk(a)) return cb(null, "这部手机没有谷歌服务，用不了谷歌登录，请用别的方式")
        if (prov == "wechat" && !WeChat.installed(a)) return cb(null, "这部手机没装微信，请用别的方式")
        Plat.post("account/app/nonce", JSONObject(), a) { j, err ->
            if (j == null) return@post cb(null, err)
            val nonce = j.optString("nonce"); val n = j.optString("n"); val gid = j.optJSONObject("google")?.optString("web") ?: ""
            if (nonce.isEmpty() || n.isEmpty()) return@post cb(null, "暂时登录不了，请稍后再试")
            // The provider must be flagged true under "ready", and a missing ready object or key
            // fails this check too. Google also needs a non-empty web client id, which is empty
            // when the "google" object is absent.
            if (j.optJSONObject("ready")?.optBoolean(prov) != true || (prov == "google" && gid.isEmpty())) return@post cb(null, name(prov) + "登录暂时用不了，请用别的方式")
            fun login(token: String, code: String) {
                val b = JSONObject().put("prov", prov).put("token", token).put("nonce", nonce).put("n", n).apply { if (code.isNotEmpty()) put("code", code) }
                // Extra keys are copied after the fixed fields, so an extra key with the same
                // name, such as "prov", replaces the value set above.
                extra.keys().forEach { b.put(it, extra.get(it)) }
                Plat.post("account/app/login", b, a, cb)
            }
            // WeChat receives at most the first 32 characters of the nonce and Google receives its
            // SHA-256 hex, while the raw nonce itself goes to login either way.
            if (prov == "wechat") WeChat.auth(a, nonce.take(32)) { code, err2 -> if (code == null) cb(null, err2) else login("", code) }
            else google(a, gid, sha256hex(nonce)) { token, err2 -> if (token == null) cb(null, err2) else login(token, "") }
        }
    }

    // 谷歌：原生取 token
    private fun google(a: Activity, clientId: String, nonce: String, cb: (token: String?, err: String?) -> Unit) {
        val opt = GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build()
        val req = GetCredentialRequest.Builder().addCredentialOption(opt).build()
        try {
            // The main executor delivers results, so cb runs on the UI thread; no cancellation
            // signal is passed.
            CredentialManager.create(a).getCredentialAsync(a, req, null, ContextCompat.getMainExecutor(a), object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { try { cb(GoogleIdTokenCredential.createFrom(cred.data).idToken, null) } catch (e: Exception) { cb(null, "谷歌那边没回好，请再点一次") } }
                    else cb(null, "谷歌那边没回好，请再点一次")
                }
                // Cancellation gives an empty error string instead of a message, so callers can
                // tell a user cancel apart from a failure.
                override fun onError(e: GetCredentialException) { cb(null, if (e is GetCredentialCancellationException) "" else "谷歌登录没成功，请再试一次") }
            })
        } catch (e: Exception) { cb(null, "谷歌登录打不开，请再试一次") }
    }

    // 从返回里取 systems，只留能进入的网址（名称 to 网址）
    fun systems(j: JSONObject): List<Pair<String, String>> = j.optJSONArray("systems")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { s -> s.optString("url").takeIf(Rules::isEnter)?.let { u -> s.optString("name") to u } } } } ?: emptyList()
}
