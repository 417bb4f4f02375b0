@file:JvmName("XboardRepositoryKt")

package com.quanenor.vpn.data.repositories

import android.util.Base64
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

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

fun decodeSubscriptionBase64(value: String): String {
    val normalized = value.filterNot(Char::isWhitespace)
        .replace('-', '+').replace('_', '/')
    return String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
}

fun vmessPayload(uri: String): JSONObject {
    val encoded = uri.substringAfter("://").substringBefore('#').substringBefore('?')
    return JSONObject(decodeSubscriptionBase64(encoded))
}
