/*
 * Runs a sing-box tunnel through libbox as an Android VPN service. Each connect or disconnect
 * intent takes a ticket from the latestOperation counter, and its work runs one at a time on a
 * single-thread executor. Every step compares its ticket with latestOperation, so only the newest
 * request changes anything. Native objects (the command server and the tun descriptor) are only
 * touched under nativeLock. While the service is running, libbox calls back into the
 * PlatformInterface overrides to open the tun, track the default physical network, list interfaces
 * and resolve names outside the tunnel; results reach the app through package-scoped broadcasts
 * and the static connected flag.
 */
package com.quanenor.vpn.features.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quanenor.vpn.R
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves as the VPN service, the libbox platform callbacks and the command-server handler at once,
 * so libbox receives this same object for all three roles.
 */
class SingBoxVpnService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * A single thread keeps start and stop work in arrival order and never overlapping;
     * shutdownNow in onDestroy discards tasks still queued.
     */
    private val operationExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards commandServer and tun; it is held for the whole native start, so a stop waits until
     * that start has finished or bailed out.
     */
    private val nativeLock = Any()
    /**
     * Ticket counter, always incremented under synchronized(this). For example, connect takes 1
     * and disconnect takes 2 before connect runs; connect then sees 1 != 2 and returns, and only
     * disconnect acts.
     */
    @Volatile private var latestOperation = 0L
    /**
     * Remembered so requestStop, which has no intent of its own, can call stopSelfResult with the
     * most recent start id.
     */
    @Volatile private var latestStartId = 0
    private var commandServer: CommandServer? = null
    /**
     * Owns the descriptor whose fd was handed to libbox; keeping it here keeps the fd open until
     * closeNative or the next openTun closes it.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * At most one callback is registered; it is unregistered before a replacement and on close or
     * destroy.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The start id and the ticket are set under the same monitor as requestStop, so that
        // method always reads a matching pair.
        val operation = synchronized(this) { latestStartId = startId; ++latestOperation }
        when (intent?.action) {
            // A missing config extra becomes an empty string, which startTunnel rejects as blank.
            ACTION_CONNECT -> operationExecutor.execute { startTunnel(intent?.getStringExtra(EXTRA_CONFIG).orEmpty(), operation, startId) }
            ACTION_DISCONNECT -> operationExecutor.execute { stopTunnel(operation, startId) }
        }
        // The system will not recreate the service after it is killed, so a tunnel only comes back
        // through a new connect call.
        return START_NOT_STICKY
    }

    private fun startTunnel(config: String, operation: Long, startId: Int) {
        createNotificationChannel()
        // Foreground status is entered before the slow native start so the service counts as
        // foreground while libbox starts up, and before a blank config fails, as
        // startForegroundService requires of every start.
        startForeground(NOTIFICATION_ID, notification("正在启动 VPN"))
        if (config.isBlank()) return fail("节点配置为空", operation, startId)
        try {
            synchronized(nativeLock) {
                // Rechecked after taking the lock, because a newer request may have been issued
                // while this task waited.
                if (operation != latestOperation) return
                connected = false
                // Any server left from an earlier start is shut down first; closeService is
                // wrapped so a failure there still lets close run.
                runCatching { commandServer?.closeService() }
                commandServer?.close(); commandServer = null
                cleanupServiceCache()
                setupLibbox()
                // An invalid config throws here, before a new server exists, and ends in the catch
                // block.
                Libbox.checkConfig(config)
                commandServer = Libbox.newCommandServer(this, this)!!
                commandServer!!.start()
                // Starting the service is what makes libbox call back into openTun,
                // startDefaultInterfaceMonitor and getInterfaces below.
                commandServer!!.startOrReloadService(config, OverrideOptions())
                // If a newer request arrived during startup, the half-built tunnel is torn down
                // and no success is reported.
                if (operation != latestOperation) return closeNative()
                connected = true
                // setPackage limits delivery to receivers inside this app.
                sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_CONNECTED, true))
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification("VPN 已连接"))
            }
        } catch (error: Exception) {
            Log.e(LOG_TAG, "VPN startup failed", error)
            // A failure from a superseded start is only logged, so it cannot overwrite the state
            // set by the newer request.
            if (operation != latestOperation) return
            // The ticket is checked again under the lock so cleanup never closes objects that a
            // newer start created.
            synchronized(nativeLock) { if (operation == latestOperation) closeNative() }
            fail(error.message ?: error.toString(), operation, startId)
        }
    }

    /**
     * Setup runs once per process: the lock and flag live in the companion, so later service
     * instances skip it.
     */
    private fun setupLibbox() { synchronized(SETUP_LOCK) {
        if (setupComplete) return
        Libbox.setup(SetupOptions().apply {
            // basePath and workingPath both point at filesDir, which is where cleanupServiceCache
            // deletes files.
            basePath = filesDir.absolutePath; workingPath = filesDir.absolutePath; tempPath = cacheDir.absolutePath
            appVersion = "3"; appMarketingVersion = "1.0.2"
            fixAndroidStack = true; logMaxLines = 3000; debug = false
        })
        setupComplete = true
    } }

    private fun cleanupServiceCache() {
        // Runs before every start; each deletion is wrapped, so a missing or locked file does not
        // stop the start.
        setOf("cache.db", "cache.db.lock", "cache.db.tmp").forEach { runCatching { File(filesDir, it).delete() } }
    }

    private fun stopTunnel(operation: Long, startId: Int) {
        synchronized(nativeLock) {
            if (operation != latestOperation) return
            closeNative(); connected = false
            sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_CONNECTED, false))
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelfResult only stops the service if startId is still the newest one the system
            // has delivered.
            stopSelfResult(startId)
        }
    }

    /**
     * Callers hold nativeLock. The service is closed before the server, and the tun descriptor
     * last; a null server or tun is skipped.
     */
    private fun closeNative() {
        runCatching { commandServer?.closeService() }
        commandServer?.close(); commandServer = null
        tun?.close(); tun = null
    }

    private fun fail(message: String, operation: Long, startId: Int) {
        // A superseded failure is dropped so a newer request's state stands.
        if (operation != latestOperation) return
        connected = false; sendBroadcast(Intent(ACTION_ERROR).setPackage(packageName).putExtra(EXTRA_MESSAGE, message))
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelfResult(startId)
    }

    /**
     * The notification is ongoing, and it always uses NOTIFICATION_ID, so the "connected" text
     * replaces the "starting" text in place.
     */
    private fun notification(text: String): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle("QUANENOR").setContentText(text).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE).build()

    override fun openTun(options: TunOptions): Int {
        // prepare returns null only when this app already holds VPN consent; otherwise check
        // throws and the start fails.
        check(prepare(this) == null) { "缺少系统 VPN 授权" }
        val builder = Builder().setSession("QUANENOR").setMtu(options.mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // Declaring the physical network as underlying lets the system attribute tunnel traffic to
        // it; with none found, the call is skipped.
        findUnderlyingNetwork(connectivity)?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        val addresses = options.inet4Address; while (addresses.hasNext()) { val routePrefix = addresses.next(); builder.addAddress(routePrefix.address(), routePrefix.prefix()) }
        var hasInet6Address = false
        val addresses6 = options.inet6Address; while (addresses6.hasNext()) { hasInet6Address = true; val routePrefix = addresses6.next(); builder.addAddress(routePrefix.address(), routePrefix.prefix()) }
        val dns = options.dnsServerAddress; while (dns.hasNext()) builder.addDnsServer(dns.next())
        if (options.autoRoute) {
            var hasInet4 = false
            val routes = options.inet4RouteAddress; while (routes.hasNext()) { hasInet4 = true; val routePrefix = routes.next(); builder.addRoute(routePrefix.address(), routePrefix.prefix()) }
            if (!hasInet4) builder.addRoute("0.0.0.0", 0)
            var hasInet6 = false
            val routes6 = options.inet6RouteAddress; while (routes6.hasNext()) { hasInet6 = true; val routePrefix = routes6.next(); builder.addRoute(routePrefix.address(), routePrefix.prefix()) }
            // A tun with an IPv6 address and no IPv6 routes takes all IPv6 traffic, as IPv4 does.
            if (hasInet6Address && !hasInet6) builder.addRoute("::", 0)
        }
        // A null from establish throws. Otherwise any earlier descriptor is closed and replaced,
        // and the raw fd is returned while the object stays owned in tun.
        return builder.establish()?.apply { tun?.close(); tun = this }?.fd ?: error("Android 未能建立 VPN 隧道")
    }

    /**
     * Protecting the socket keeps its traffic off the VPN, so the tunnel's own outbound
     * connections do not loop back into it.
     */
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = updateDefaultInterface(connectivity, listener, network)
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = updateDefaultInterface(connectivity, listener, network)
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = updateDefaultInterface(connectivity, listener, network)
            // Lost passes null, so updateDefaultInterface picks from the remaining networks
            // instead.
            override fun onLost(network: Network) = updateDefaultInterface(connectivity, listener, null)
        }
        defaultNetworkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        defaultNetworkCallback = callback
        // The request excludes VPN networks, so the tunnel itself is never reported as the default
        // interface.
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            callback,
        )
        // Pushes the current state right away instead of waiting for the first callback.
        updateDefaultInterface(connectivity, listener, connectivity.activeNetwork)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        defaultNetworkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        defaultNetworkCallback = null
    }

    private fun updateDefaultInterface(connectivity: ConnectivityManager, listener: InterfaceUpdateListener, preferred: Network?) {
        // The preferred network is tried first, then all others in system order, with duplicates
        // removed; the first usable one wins, else findUnderlyingNetwork decides.
        val candidate = sequenceOf(preferred)
            .plus(connectivity.allNetworks.asSequence())
            .filterNotNull()
            .distinct()
            .filter(isUsableNetwork(connectivity))
            .firstOrNull()
            ?: findUnderlyingNetwork(connectivity)
        // With no candidate, libbox receives an empty interface name.
        val iface = candidate?.let(connectivity::getLinkProperties)?.interfaceName.orEmpty()
        val capabilities = candidate?.let(connectivity::getNetworkCapabilities)
        // Counts as expensive only when capabilities are known and lack NOT_METERED; unknown
        // capabilities report false.
        val expensive = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        // Index is 0 when the name is not found or the lookup throws.
        val index = runCatching { NetworkInterface.getByName(iface)?.index ?: 0 }.getOrDefault(0)
        listener.updateDefaultInterface(iface, index, expensive, false)
        listener.updateNetworkPath(iface)
    }

    /**
     * Picks a physical network with internet and a non-blank interface name, preferring validated
     * ones: sorting by descending boolean puts true first, and the stable sort keeps system order
     * among equals.
     */
    private fun findUnderlyingNetwork(connectivity: ConnectivityManager): Network? = connectivity.allNetworks
        .asSequence()
        .filter { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@filter false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                connectivity.getLinkProperties(network)?.interfaceName?.isNotBlank() == true
        }
        .sortedByDescending { network ->
            connectivity.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }
        .firstOrNull()

    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val networkInterfaces = connectivity.allNetworks.mapNotNull { network ->
            val linkProperties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            // Networks without link properties, capabilities or a non-blank interface name are
            // left out entirely.
            val name = linkProperties.interfaceName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val platformInterface = runCatching { NetworkInterface.getByName(name) }.getOrNull()
            io.nekohasekai.libbox.NetworkInterface().also { item ->
                item.name = name
                item.index = platformInterface?.index ?: 0
                item.mtu = linkProperties.mtu
                item.dnsServer = StringArray(linkProperties.dnsServers.mapNotNull(InetAddress::getHostAddress))
                item.gateway = StringArray(
                    linkProperties.routes
                        .filter { it.destination.prefixLength == 0 }
                        .mapNotNull { it.gateway?.hostAddress }
                        .filter { it.isNotBlank() },
                )
                item.addresses = StringArray(
                    linkProperties.linkAddresses.mapNotNull { address ->
                        address.address.hostAddress?.substringBefore('%')?.let { "$it/${address.prefixLength}" }
                    },
                )
                // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                item.type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // UP and RUNNING are set together only when the network has internet capability.
                item.flags = (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0) or
                    (if (platformInterface?.isLoopback == true) OsConstants.IFF_LOOPBACK else 0) or
                    (if (platformInterface?.isPointToPoint == true) OsConstants.IFF_POINTOPOINT else 0) or
                    (if (runCatching { platformInterface?.supportsMulticast() == true }.getOrDefault(false)) OsConstants.IFF_MULTICAST else 0)
                item.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        networkInterfaces.forEach { item ->
            Log.i(LOG_TAG, "Interface ${item.name} index=${item.index} dns=${item.dnsServer.len()} addresses=${item.addresses.len()} gateways=${item.gateway.len()}")
        }
        // The iterator walks a list built once, so later network changes are not reflected.
        return object : NetworkInterfaceIterator {
            private val iterator = networkInterfaces.iterator()
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
        }
    }

    override fun localDNSTransport(): LocalDNSTransport = object : LocalDNSTransport {
        // Exchange always throws, so raw stays false and lookup below is the path used.
        override fun raw(): Boolean = false

        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            throw IllegalStateException("Raw DNS exchange is not used by the local resolver")
        }

        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            // Resolution goes through the physical network so it bypasses the tunnel; with no such
            // network, error throws.
            val underlyingNetwork = findUnderlyingNetwork(connectivity)
                ?: error("未检测到底层网络，无法解析节点地址")
            runCatching { underlyingNetwork.getAllByName(domain).toList() }.fold({ addresses ->
                val filtered = addresses.filter { address ->
                    when (network) {
                        "ip4" -> address is Inet4Address
                        "ip6" -> address is Inet6Address
                        else -> true
                    }
                }
                if (filtered.isEmpty()) ctx.errorCode(3)
                else ctx.success(filtered.mapNotNull { it.hostAddress }.joinToString("\n"))
            }, { ctx.errorCode(3) })
        }
    }

    /**
     * These callbacks return fixed values: empty strings and a blank user.
     */
    override fun tailscaleHostname(): String = "quanenor"
    override fun lookupSFTPServer(): String = ""
    override fun readSystemSSHHostKey(): String = ""
    override fun lookupUser(username: String): PlatformUser = PlatformUser()

    /**
     * Owner lookup is passed straight to libbox's own implementation.
     */
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner =
        Libbox.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destinationAddress, destinationPort)

    /**
     * The remaining platform features are stubs that return empty, false or null results, or do
     * nothing.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() = Unit
    override fun readWIFIState(): WIFIState? = null
    override fun serviceReload() = Unit
    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit
    override fun registerMyInterface(name: String) = Unit
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit
    override fun setSystemProxyEnabled(enabled: Boolean) = Unit
    /**
     * A stop requested by libbox takes the same ticketed path as onRevoke.
     */
    override fun serviceStop() {
        requestStop()
    }
    override fun createBridge(options: BridgeOptions): BridgeSession? = null
    override fun checkPlatformShell() = Unit
    override fun usePlatformShell(): Boolean = false
    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        terminal: String,
        rows: Int,
        cols: Int,
    ): ShellSession? = null
    override fun usePlatformBridge(): Boolean = false
    /**
     * Together with autoDetectInterfaceControl above, this has sockets protected through this
     * service.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun underNetworkExtension(): Boolean = false

    override fun connectSSHAgent(): Int = -1

    /**
     * Called when VPN consent is revoked; it takes the same ticketed stop path.
     */
    override fun onRevoke() {
        requestStop()
    }

    override fun writeDebugMessage(message: String) { Log.d(LOG_TAG, message) }
    override fun triggerNativeCrash() = Unit
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) = Unit
    override fun cancelNotification(id: String, type: Int) = Unit

    override fun onDestroy() {
        // The ticket is bumped first, so tasks already queued or waiting on nativeLock do nothing.
        synchronized(this) { ++latestOperation }
        operationExecutor.shutdownNow(); connected = false
        defaultNetworkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        defaultNetworkCallback = null
        // Taking the lock makes destruction wait for an in-progress start before closing native
        // objects.
        synchronized(nativeLock) { closeNative() }
        super.onDestroy()
    }

    private fun requestStop() {
        // A new ticket supersedes any pending start, and the last start id is captured for
        // stopSelfResult.
        val (operation, startId) = synchronized(this) {
            ++latestOperation to latestStartId
        }
        operationExecutor.execute {
            synchronized(nativeLock) {
                // Skipped if another request arrived after this stop was queued.
                if (operation != latestOperation) return@execute
                closeNative()
                connected = false
                sendBroadcast(
                    Intent(ACTION_STATE)
                        .setPackage(packageName)
                        .putExtra(EXTRA_CONNECTED, false),
                )
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(startId)
            }
        }
    }
    /**
     * Called on every start; creating a channel with an existing id does not add a second one.
     */
    private fun createNotificationChannel() = getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN 连接", NotificationManager.IMPORTANCE_LOW))

    /**
     * Copies the list and allows a single pass; len always reports the full size, no matter how
     * far iteration has gone.
     */
    private class StringArray(items: List<String>) : StringIterator {
        private val values = items.toList()
        private var index = 0
        override fun len(): Int = values.size
        override fun hasNext(): Boolean = index < values.size
        override fun next(): String = values[index++]
    }

    companion object {
        const val ACTION_CONNECT = "com.quanenor.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.quanenor.vpn.DISCONNECT"
        const val EXTRA_CONFIG = "config"
        const val ACTION_STATE = "com.quanenor.vpn.STATE"
        const val ACTION_ERROR = "com.quanenor.vpn.ERROR"
        const val EXTRA_CONNECTED = "connected"
        const val EXTRA_MESSAGE = "message"
        /**
         * Readable anywhere in the process, but written only by this service.
         */
        @Volatile var connected = false
            private set
        private const val CHANNEL_ID = "quanenor_vpn"
        private const val NOTIFICATION_ID = 82
        private const val LOG_TAG = "QUANENOR-SingBox"
        private val SETUP_LOCK = Any()
        @Volatile private var setupComplete = false

        /**
         * startForegroundService is used because the service enters the foreground at the start of
         * startTunnel.
         */
        fun connect(context: Context, config: String) = ContextCompat.startForegroundService(
            context,
            Intent(context, SingBoxVpnService::class.java).setAction(ACTION_CONNECT).putExtra(EXTRA_CONFIG, config),
        )
        fun disconnect(context: Context) {
            // A plain startService is used here; the stop path only leaves the foreground.
            context.startService(Intent(context, SingBoxVpnService::class.java).setAction(ACTION_DISCONNECT))
        }

        /**
         * Returns a predicate so it can be passed to filter; a network counts only if it has
         * internet, is not a VPN and has a non-blank interface name.
         */
        private fun isUsableNetwork(connectivity: ConnectivityManager): (Network) -> Boolean = { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                connectivity.getLinkProperties(network)?.interfaceName?.isNotBlank() == true
        }
    }
}
