/*
 * Stand-in for libbox (io.nekohasekai.libbox), sing-box's Android library, which no registry
 * serves; only the members SingBoxVpnService uses. Libbox is the entry point: checkConfig parses a
 * config and refuses, with a message, what the core would refuse; setup records the options;
 * newCommandServer makes the server that runs a config. The option types passed in or handed to
 * the platform (SetupOptions, OverrideOptions, TunOptions and its route prefixes) live here too.
 * It carries no traffic.
 */
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    private val outboundTypes = setOf(
        "direct", "block", "dns", "selector", "urltest", "socks", "http", "shadowsocks", "vmess", "trojan",
        "naive", "hysteria", "shadowtls", "tuic", "hysteria2", "vless", "anytls", "tor", "ssh", "wireguard",
    )
    /** Outbound types that need no server of their own. */
    private val serverless = setOf("direct", "block", "dns", "selector", "urltest")
    private var setupOptions: SetupOptions? = null

    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    fun checkConfig(config: String) {
        val root = JSONObject(config)
        val outbounds = root.optJSONArray("outbounds").objects()
        if (outbounds.isEmpty()) throw Exception("配置缺少出站 (outbounds)")
        for (outbound in outbounds) {
            val type = outbound.optString("type")
            if (type !in outboundTypes) throw Exception("未知的出站类型: $type")
            if (type !in serverless && (outbound.optString("server").isBlank() || outbound.optInt("server_port") !in 1..65535)) {
                throw Exception("出站 ${outbound.optString("tag")} 缺少服务器地址或端口")
            }
        }
        val outboundTags = outbounds.map { it.optString("tag") }.toSet()
        val dns = root.optJSONObject("dns")
        val dnsServers = dns?.optJSONArray("servers").objects()
        val route = root.optJSONObject("route")
        val outboundReferences = listOf(route?.optString("final").orEmpty()) +
            route?.optJSONArray("rules").objects().map { it.optString("outbound") } +
            dnsServers.map { it.optString("detour") }
        outboundReferences.firstOrNull { it.isNotEmpty() && it !in outboundTags }?.let { throw Exception("未找到出站: $it") }
        val dnsFinal = dns?.optString("final").orEmpty()
        if (dnsFinal.isNotEmpty() && dnsFinal !in dnsServers.map { it.optString("tag") }) throw Exception("未找到 DNS 服务器: $dnsFinal")
        if (root.optJSONArray("inbounds").objects().any { it.optString("type") == "tun" && it.strings("address").isEmpty() }) {
            throw Exception("tun 入站缺少地址 (address)")
        }
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer? = CommandServer(handler, platform)

    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner =
        ConnectionOwner()
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var appVersion = ""
    var appMarketingVersion = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
}

class OverrideOptions

/**
 * What the core hands to PlatformInterface.openTun; each iterator is read once.
 */
class TunOptions internal constructor(
    val mtu: Int,
    val autoRoute: Boolean,
    val inet4Address: RoutePrefixIterator,
    val inet6Address: RoutePrefixIterator,
    val dnsServerAddress: StringIterator,
    val inet4RouteAddress: RoutePrefixIterator,
    val inet6RouteAddress: RoutePrefixIterator,
)

/** An address with its prefix length, such as 172.19.0.1 and 30 for "172.19.0.1/30". */
class RoutePrefix internal constructor(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator internal constructor(items: List<RoutePrefix>) {
    private val iterator = items.iterator()
    fun hasNext(): Boolean = iterator.hasNext()
    fun next(): RoutePrefix = iterator.next()
}

internal class StringList(private val values: List<String>) : StringIterator {
    private val iterator = values.iterator()
    override fun len(): Int = values.size
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): String = iterator.next()
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** A sing-box list field, which may be written as one string or as an array of strings. */
internal fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: listOfNotNull(optString(key).takeIf { it.isNotEmpty() })
