/*
 * Holds account screen state as Compose-observable properties and loads it from the panel. refresh
 * reads the stored auth token on the IO dispatcher, fetches user info and maps it into a Profile.
 * sendPhoneCode then bindPhone drive two-step phone binding through phoneRequest. Each call reads
 * the token again and builds a new XboardRepository, so no session is cached here.
 */
package com.quanenor.vpn.features.account.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.quanenor.vpn.data.repositories.PrivateStore
import com.quanenor.vpn.data.repositories.XboardRepository
import com.quanenor.vpn.data.repositories.XboardRequestException
import com.quanenor.vpn.data.repositories.panelErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

class AccountViewModel(
    private val storage: PrivateStore
) : ViewModel() {
    data class Profile(
        val balance: String,
        val telegramBound: Boolean,
        val phoneAuthEnabled: Boolean,
        val phoneBound: Boolean
    )

    var profile by mutableStateOf<Profile?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Failures become message, except session expiry, which calls onSessionExpired instead;
     * finally always resets loading.
     */
    suspend fun refresh(onSessionExpired: () -> Unit) {
        loading = true
        message = null
        try {
            val data = withContext(Dispatchers.IO) {
                // With no stored token the block yields null, leaving profile and message
                // unchanged.
                val token = storage.read("auth") ?: return@withContext null
                XboardRepository().request("https://panel.example", "user/info", token = token).getJSONObject("data")
            }
            // Balance is in hundredths, so 1234 shows as ¥12.34; missing fields read as 0 or
            // false.
            data?.let {
                profile = Profile(
                    String.format(Locale.ROOT, "¥%.2f", it.optLong("balance") / 100.0),
                    it.optLong("telegram_id") > 0,
                    it.optBoolean("quanenor_phone_auth"),
                    it.optBoolean("quanenor_phone_bound")
                )
            }
        } catch (error: Exception) {
            // Rethrown so coroutine cancellation propagates instead of showing an error message.
            if (error is CancellationException) throw error
            if (error is XboardRequestException && error.sessionExpired) {
                onSessionExpired()
                return
            }
            message = "账户资料加载失败：${panelErrorMessage(error, "请稍后重试")}"
        } finally {
            loading = false
        }
    }

    suspend fun sendPhoneCode(phone: String, password: String) {
        // Failed checks throw IllegalArgumentException to the caller before any request is made.
        require(isInternationalPhone(phone)) { "请输入含国家区号的手机号，例如 +8613800000000" }
        require(password.length >= 8) { "请输入当前账号密码" }
        phoneRequest("send", JSONObject().put("phone", phone).put("password", password))
    }

    suspend fun bindPhone(phone: String, code: String) {
        require(code.matches(Regex("[0-9]{4,10}"))) { "请输入短信验证码" }
        phoneRequest("verify", JSONObject().put("phone", phone).put("code", code))
        // Reached only if the verify request did not throw.
        profile = profile?.copy(phoneBound = true)
    }

    private suspend fun phoneRequest(action: String, body: JSONObject) {
        withContext(Dispatchers.IO) {
            // A missing token throws, so callers see an error rather than a silent no-op.
            val token = storage.read("auth") ?: throw XboardRequestException(true, message = "请重新登录")
            XboardRepository().request("https://panel.example", "user/phone/$action", body, token)
        }
    }

    /**
     * Leaves loading untouched.
     */
    fun clear() {
        profile = null
        message = null
    }
}
