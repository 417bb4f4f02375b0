/*
 * Talks to a panel's HTTPS API and downloads subscription lists, sending both through one fetch
 * routine that enforces HTTPS, bounded manual redirects and a size cap. request builds an api/v1
 * endpoint, posts optional JSON without following redirects and requires a "data" key, while
 * subscription rewrites the link's flag parameter and follows redirects. Non-2xx responses become
 * XboardRequestException, which panelErrorMessage turns into user text alongside network errors.
 * The Base64 helpers decode subscription text and vmess payloads.
 */
package com.quanenor.vpn.data.repositories

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class XboardRepository {
    fun request(
        base: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null
    ): JSONObject {
        // Trailing slashes on base are trimmed, so a base ending in '/' still yields exactly one
        // slash before api/v1/.
        val endpoint = URL(httpsURL(base).toString().trimEnd('/') + "/api/v1/" + path)
        val response = fetch(endpoint, body = body, token = token, followRedirects = false)
        val json = JSONObject(response)
        // A parsed body without "data" counts as failure; its "message", or the fixed text when
        // absent, becomes the exception message.
        if (!json.has("data")) {
            throw IllegalArgumentException(json.optString("message", "面板响应缺少数据"))
        }
        return json
    }

    fun subscription(link: String): List<SubscriptionNode> {
        val uri = URI(link.trim())
        // Drop any existing flag parameters and request the general format instead.
        val query = uri.rawQuery.orEmpty().split('&')
            .filter { it.isNotBlank() && !it.substringBefore('=').equals("flag", ignoreCase = true) }
        val base = uri.toString().substringBefore('?')
        // For example, query "token=a&flag=clash" filters to "token=a" and gives
        // "?token=a&flag=general"; a null query becomes "" and is filtered out by isNotBlank,
        // giving "?flag=general".
        val target = buildString {
            append(base)
            if (query.isNotEmpty()) append('?').append(query.joinToString("&")).append('&') else append('?')
            append("flag=general")
        }
        val body = fetch(httpsURL(target), body = null, token = null, followRedirects = true)
        return SubscriptionNode.parse(body)
    }

    private fun fetch(
        url: URL,
        body: JSONObject?,
        token: String?,
        redirects: Int = 0,
        followRedirects: Boolean = true
    ): String {
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Redirects are handled by hand so each hop is rechecked by httpsURL and counted; for
            // API calls a 3xx falls through to the non-2xx branch and throws.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 25_000
            // followRedirects also selects the mode: subscription fetches send text/plain and
            // their own User-Agent, API calls ask for JSON.
            connection.setRequestProperty("Accept", if (followRedirects) "text/plain" else "application/json")
            connection.setRequestProperty("User-Agent", if (followRedirects) "Shadowrocket" else "QUANENOR Android")
            token?.let { connection.setRequestProperty("Authorization", it) }
            body?.let {
                // The request becomes a POST only when a body is given; otherwise it stays a GET.
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(it.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // 304 is excluded because it carries no Location. Calls with redirects 0 to 4 may
            // follow, so at most five hops happen before the count check throws.
            if (followRedirects && code in 300..399 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                if (redirects >= 5) throw IllegalArgumentException("订阅重定向次数过多")
                val location = connection.getHeaderField("Location") ?: throw IllegalStateException("")
                val next = httpsURL(URL(url, location).toString())
                connection.disconnect()
                // The Location is resolved against the current URL, and body and token are
                // dropped, so every hop is a GET without Authorization.
                return fetch(next, null, null, redirects + 1, true)
            }
            if (code !in 200..299) {
                // Only the first read of up to 4,096 bytes is parsed; anything that is not JSON
                // gives a null message.
                val message = connection.errorStream?.use { input ->
                    val bytes = ByteArray(4_096)
                    val readCount = input.read(bytes)
                    val text = if (readCount > 0) String(bytes, 0, readCount, Charsets.UTF_8) else ""
                    runCatching { JSONObject(text).optString("message") }.getOrNull()
                }
                // Expiry is flagged only for calls with a token: any 401, or a 403 whose message
                // is one of the two listed texts.
                val sessionExpired = token != null && (
                    code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        (code == HttpURLConnection.HTTP_FORBIDDEN && message in setOf("未登录或登陆已过期", "未登录或登录已过期"))
                    )
                throw XboardRequestException(
                    sessionExpired,
                    code,
                    message.orEmpty().ifBlank { "$code" }
                )
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // The check runs before writing, so exactly 4,000,000 bytes passes and any
                    // byte beyond fails.
                    if (output.size() + read > 4_000_000) throw IllegalArgumentException("订阅内容过大")
                    output.write(buffer, 0, read)
                }
            }
            return output.toString("UTF-8")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Throws for a non-https scheme, a missing or blank host, or any user-info such as "user@"
         * before the host.
         */
        fun httpsURL(value: String): URL {
            val uri = URI(value.trim())
            val validHost = uri.host.orEmpty().isNotBlank()
            if (uri.scheme?.equals("https", ignoreCase = true) != true ||
                !validHost || uri.userInfo != null) {
                throw IllegalArgumentException("请输入有效的 HTTPS 地址")
            }
            return uri.toURL()
        }
    }
}

/**
 * Panel errors keep their own message; the others are matched top-down, so the specific
 * IOException subclasses are checked before the general IOException.
 */
fun panelErrorMessage(error: Exception, fallback: String): String {
    if (error is XboardRequestException) return error.message ?: fallback
    return when (error) {
        is UnknownHostException -> "无法解析服务地址，请检查当前网络后重试"
        is SocketTimeoutException -> "连接服务超时，请稍后重试"
        is SSLException -> "无法建立安全连接，请检查网络和系统时间"
        is IOException -> "暂时无法连接服务，请检查网络后重试"
        else -> fallback
    }
}

/**
 * Whitespace is stripped and the URL-safe '-' and '_' are mapped to '+' and '/' so either alphabet
 * decodes; invalid input makes Base64.decode throw.
 */
fun decodeSubscriptionBase64(value: String): String {
    val normalized = value.filterNot(Char::isWhitespace)
        .replace('-', '+').replace('_', '/')
    return String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
}

fun vmessPayload(uri: String): JSONObject {
    val encoded = uri.substringAfter("://").substringBefore('#').substringBefore('?')
    return JSONObject(decodeSubscriptionBase64(encoded))
}
