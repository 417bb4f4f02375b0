/*
 * Drives the sign-in and sign-up form for the panel. Compose-observable fields hold the user's
 * input, mode flags and the one status message. Entering sign-up fetches the guest config, which
 * decides which extra fields are required. submit checks the input locally, posts to the matching
 * login or register endpoint, and passes the resulting email and auth token to the subscription
 * view model. busy blocks overlapping requests; network calls run on the IO dispatcher, and state
 * is updated back in viewModelScope.
 */
package com.quanenor.vpn.features.account.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanenor.vpn.data.repositories.XboardRepository
import com.quanenor.vpn.data.repositories.panelErrorMessage
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthViewModel(private val subscription: SubscriptionViewModel) : ViewModel() {
    private val panelURL = "https://panel.example"
    private val repository = XboardRepository()
    val webRegistrationURL = "$panelURL/#/register"

    var mode by mutableStateOf(AuthMode.SignIn)
        private set
    var account by mutableStateOf("")
    var phone by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var emailCode by mutableStateOf("")
    var inviteCode by mutableStateOf("")
    var acceptedTerms by mutableStateOf(false)
    var usePhone by mutableStateOf(false)
        private set
    var phoneAuthEnabled by mutableStateOf(false)
        private set
    var registrationRequirements by mutableStateOf<RegistrationRequirements?>(null)
        private set
    var loadingRegistrationRequirements by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    fun selectPhone(value: Boolean) {
        // Phone credentials can be chosen only in sign-in mode and only after the panel config has
        // reported phone auth as enabled.
        if (busy || mode != AuthMode.SignIn || !phoneAuthEnabled) return
        usePhone = value
        message = null
    }

    fun selectMode(value: AuthMode) {
        if (busy || mode == value) return
        mode = value
        message = null
        // Every mode switch resets to email, and selectPhone refuses outside SignIn, so sign-up
        // always uses an email.
        usePhone = false
        // The config is fetched again each time sign-up is entered, so requirements reflect the
        // panel's current settings.
        if (value == AuthMode.SignUp) loadRegistrationRequirements()
    }

    fun loadRegistrationRequirements() {
        // While a fetch runs, requirements are null, so sign-up actions in sendEmailCode and
        // submit return without a message.
        if (loadingRegistrationRequirements) return
        loadingRegistrationRequirements = true
        registrationRequirements = null
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { repository.request(panelURL, "guest/comm/config").getJSONObject("data") }
                // phoneAuthEnabled is set only here, so phone sign-in stays unavailable until this
                // fetch succeeds.
                phoneAuthEnabled = data.optBoolean("quanenor_phone_auth")
                if (!phoneAuthEnabled) usePhone = false
                // Each flag is true only when the value is 1; optInt gives 0 for a missing key, so
                // absent flags count as false.
                registrationRequirements = RegistrationRequirements(
                    emailVerification = data.optInt("is_email_verify") == 1,
                    inviteRequired = data.optInt("is_invite_force") == 1,
                    captchaRequired = data.optInt("is_captcha") == 1,
                    closed = data.optInt("is_register_closed") == 1
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops instead of the
                // cancellation being treated as a failure.
                throw error
            } catch (error: Exception) {
                // Requirements stay null when the panel config cannot be loaded.
            } finally {
                loadingRegistrationRequirements = false
            }
        }
    }

    fun sendEmailCode() {
        val requirements = registrationRequirements ?: return
        // A code is sent only when verification is required and the form can actually register,
        // meaning no captcha and registration not closed.
        if (busy || mode != AuthMode.SignUp || !requirements.emailVerification || requirements.captchaRequired || requirements.closed) return
        // Containing "@" is the only email format check made before the request.
        if (!account.trim().contains("@")) {
            message = "请输入有效的邮箱地址"; return
        }
        busy = true
        val body = JSONObject().put("email", account.trim())
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.request(panelURL, "passport/comm/sendEmailVerify", body) }
                message = "验证码已发送，请查看邮箱"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = panelErrorMessage(error, "发送验证码失败")
            } finally {
                busy = false
            }
        }
    }

    fun submit() {
        if (busy) return
        val isSignUp = mode == AuthMode.SignUp
        // For sign-up, missing requirements abort silently. For sign-in, requirements is null, so
        // every requirements?. check below evaluates false and is skipped.
        val requirements = if (isSignUp) registrationRequirements ?: return else null
        if (requirements?.captchaRequired == true || requirements?.closed == true) return
        // Example: sign-in with usePhone true but phoneAuthEnabled false still posts the email in
        // account to the email login path.
        val credentialUsesPhone = !isSignUp && usePhone && phoneAuthEnabled
        val identifier = if (credentialUsesPhone) phone.trim() else account.trim()
        if (credentialUsesPhone && !isInternationalPhone(identifier)) {
            message = "请输入含国家区号的手机号，例如 +8613800000000"; return
        }
        if (!credentialUsesPhone && "@" !in identifier) {
            message = "请输入有效的邮箱地址"; return
        }
        // Length counts UTF-16 chars, so "1234567" fails and "12345678" passes.
        if (password.length < 8) {
            message = "密码至少需要 8 位"; return
        }
        if (isSignUp && password != confirmPassword) {
            message = "两次输入的密码不一致"; return
        }
        if (requirements?.emailVerification == true && emailCode.isBlank()) {
            message = "请输入邮箱验证码"; return
        }
        if (requirements?.inviteRequired == true && inviteCode.isBlank()) {
            message = "请输入邀请码"; return
        }
        if (!acceptedTerms) {
            message = "请先阅读并同意服务条款和隐私政策"; return
        }
        busy = true
        val credentialKey = if (credentialUsesPhone) "phone" else "email"
        val payload = JSONObject().put(credentialKey, identifier).put("password", password)
        // email_code is sent only when the panel requires it, but invite_code is sent on any
        // sign-up where one was typed.
        if (requirements?.emailVerification == true) payload.put("email_code", emailCode.trim())
        if (isSignUp && inviteCode.isNotBlank()) payload.put("invite_code", inviteCode.trim())
        val path = if (isSignUp) "passport/auth/register" else if (credentialUsesPhone) "passport/auth/phone/login" else "passport/auth/login"
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) { repository.request(panelURL, path, payload) }.getJSONObject("data")
                // Phone login takes the email from the response; a missing "email" or "auth_data"
                // key throws and ends up as the failure message.
                val resolvedEmail = if (credentialUsesPhone) data.getString("email") else identifier
                subscription.saveSession(resolvedEmail, data.getString("auth_data"))
                // Only secrets and codes are cleared on success; account and phone keep their
                // values.
                password = ""; confirmPassword = ""; emailCode = ""; inviteCode = ""; message = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = panelErrorMessage(error, "认证请求失败")
            } finally { busy = false }
        }
    }

    fun dismissMessage() { message = null }
}

/**
 * True for a plus sign, nonzero first digit and 8–15 digits total, like +8613800000000.
 */
fun isInternationalPhone(value: String): Boolean =
    value.matches(Regex("\\+[1-9][0-9]{7,14}"))
