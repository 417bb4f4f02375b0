/*
 * Holds the invite screen's state as Compose state that only this class writes. refresh() is
 * suspending and must run in a coroutine: it reads stored auth, fetches invite data on the IO
 * dispatcher, optionally creates a code first, and maps the result into display strings. clear()
 * restores the placeholders. qrCode() turns a link into a bitmap.
 */
package com.quanenor.vpn.features.invite.viewmodels

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.quanenor.vpn.data.repositories.PrivateStore
import com.quanenor.vpn.data.repositories.XboardRepository
import com.quanenor.vpn.data.repositories.XboardRequestException
import com.quanenor.vpn.data.repositories.panelErrorMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class InviteViewModel(private val storage: PrivateStore) : ViewModel() {
    var inviteLink by mutableStateOf("")
        private set

    /**
     * "—" is the placeholder shown until a successful refresh; clear() restores it.
     */
    var commissionRate by mutableStateOf("—")
        private set

    var invitedCount by mutableStateOf("—")
        private set

    var availableCommission by mutableStateOf("—")
        private set

    var pendingCommission by mutableStateOf("—")
        private set

    var loading by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    fun clear() {
        inviteLink = ""
        commissionRate = "—"
        invitedCount = "—"
        availableCommission = "—"
        pendingCommission = "—"
        message = null
    }

    suspend fun refresh(create: Boolean, onSessionExpired: () -> Unit) {
        loading = true
        message = null
        try {
            val base = "https://panel.example"
            val client = XboardRepository()
            val invite = withContext(Dispatchers.IO) {
                // With no stored auth the block yields null, so every field keeps its value and no
                // message is set.
                val authData = storage.read("auth") ?: return@withContext null
                var data = client.request(base, "user/invite/fetch", token = authData).getJSONObject("data")
                // Generate a code when none exists yet, then fetch again
                if (create && (data.optJSONArray("codes")?.length() ?: 0) == 0) {
                    client.request(base, "user/invite/save", token = authData)
                    data = client.request(base, "user/invite/fetch", token = authData).getJSONObject("data")
                }
                data
            }
            if (invite != null) {
                // Only the first code is used; if it is missing or blank, inviteLink becomes
                // empty.
                val code = invite.optJSONArray("codes")?.optJSONObject(0)?.optString("code").orEmpty()
                inviteLink = code.takeIf { it.isNotBlank() }?.let { "$base/#/register?code=${Uri.encode(it)}" }.orEmpty()
                if (create && inviteLink.isBlank()) message = "未生成邀请码，请稍后重试"
                val stats = invite.optJSONArray("stat") ?: JSONArray()
                invitedCount = "${stats.optInt(0)} 人"
                // Amounts are read as hundredths, so 1234 gives ¥12.34; Locale.ROOT keeps the dot
                // separator, and a missing entry shows ¥0.00.
                availableCommission = "¥%.2f".format(Locale.ROOT, stats.optLong(4) / 100.0)
                pendingCommission = "¥%.2f".format(Locale.ROOT, stats.optLong(2) / 100.0)
                commissionRate = "${stats.optInt(3)}%"
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a load failure.
            if (error is CancellationException) throw error
            // An expired session calls the callback instead of setting a message.
            if (error is XboardRequestException && error.sessionExpired) onSessionExpired() else message = panelErrorMessage(error, "邀请数据加载失败")
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays on.
            loading = false
        }
    }

    fun qrCode(link: String): Bitmap {
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 256, 256)
        // Pixels are in row-major order: at width 256, index 300 maps to x=44, y=1. Set modules
        // are black and the rest white.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
