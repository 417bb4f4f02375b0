/*
 * Stand-in for libbox's CommandServer (sing-box's Android library). startOrReloadService checks
 * the config, starts the default-interface monitor and reads the interfaces when the route asks
 * for auto_detect_interface, then opens the tun through the platform with TunOptions read from the
 * config's tun inbound; closeService closes the monitor and forgets the tun. It carries no traffic.
 */
package io.nekohasekai.libbox

import org.json.JSONObject

class CommandServer internal constructor(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var started = false
    private var tunFd = -1
    private var monitor: InterfaceUpdateListener? = null
    private var defaultInterface = ""
    private var interfaces = emptyList<String>()

    fun start() {
        started = true
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        Libbox.checkConfig(config)
        closeService()
        val root = JSONObject(config)
        if (root.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
            val listener = object : InterfaceUpdateListener {
                override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                    defaultInterface = interfaceName
                }

                override fun updateNetworkPath(interfaceName: String) = Unit
            }
            monitor = listener
            platform.startDefaultInterfaceMonitor(listener)
            val iterator = platform.getInterfaces()
            interfaces = buildList { while (iterator.hasNext()) add(iterator.next().name) }
        }
        val tun = root.optJSONArray("inbounds").objects().firstOrNull { it.optString("type") == "tun" } ?: return
        tunFd = platform.openTun(tunOptions(tun))
    }

    fun closeService() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
        tunFd = -1
    }

    fun close() {
        started = false
    }

    /**
     * The tun's DNS server is the address after its first IPv4 address, as the core does: 172.19.0.2
     * for "172.19.0.1/30". The route lists stay empty, so the platform routes everything.
     */
    private fun tunOptions(tun: JSONObject): TunOptions {
        val (inet6, inet4) = tun.strings("address")
            .map { RoutePrefix(it.substringBefore('/'), it.substringAfter('/').toInt()) }
            .partition { ':' in it.address() }
        val dns = inet4.firstOrNull()?.let { prefix ->
            val next = prefix.address().split('.').fold(0L) { value, part -> value * 256 + part.toLong() } + 1
            (24 downTo 0 step 8).joinToString(".") { ((next shr it) and 255).toString() }
        }
        return TunOptions(
            mtu = tun.optInt("mtu", 9000),
            autoRoute = tun.optBoolean("auto_route"),
            inet4Address = RoutePrefixIterator(inet4),
            inet6Address = RoutePrefixIterator(inet6),
            dnsServerAddress = StringList(listOfNotNull(dns)),
            inet4RouteAddress = RoutePrefixIterator(emptyList()),
            inet6RouteAddress = RoutePrefixIterator(emptyList()),
        )
    }
}
