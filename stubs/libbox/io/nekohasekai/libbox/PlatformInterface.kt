/*
 * Stand-in for libbox's platform-side types (sing-box's Android library): the interfaces the app
 * implements so the core can call back into Android (PlatformInterface, CommandServerHandler,
 * iterators, LocalDNSTransport) and the plain types they pass. Only what SingBoxVpnService uses.
 */
package io.nekohasekai.libbox

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun localDNSTransport(): LocalDNSTransport
    fun tailscaleHostname(): String
    fun lookupSFTPServer(): String
    fun readSystemSSHHostKey(): String
    fun lookupUser(username: String): PlatformUser
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun registerMyInterface(name: String)
    fun createBridge(options: BridgeOptions): BridgeSession?
    fun usePlatformBridge(): Boolean
    fun checkPlatformShell()
    fun usePlatformShell(): Boolean
    fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        terminal: String,
        rows: Int,
        cols: Int,
    ): ShellSession?
    fun underNetworkExtension(): Boolean
    fun connectSSHAgent(): Int
    fun sendNotification(notification: Notification)
    fun cancelNotification(id: String, type: Int)
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String)
    fun triggerNativeCrash()
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
    fun updateNetworkPath(interfaceName: String)
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

/** One interface as the platform reports it; flags are IFF_* bits, type 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    lateinit var dnsServer: StringIterator
    lateinit var gateway: StringIterator
    lateinit var addresses: StringIterator
    var type = 0
    var flags = 0
    var metered = false
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(ctx: ExchangeContext, message: ByteArray)
    fun lookup(ctx: ExchangeContext, network: String, domain: String)
}

/** The core's side of one DNS query; the platform answers through it. */
interface ExchangeContext {
    fun success(result: String)
    fun errorCode(code: Int)
}

interface NeighborUpdateListener

class PlatformUser

class ConnectionOwner internal constructor()

class SystemProxyStatus

class WIFIState

class BridgeOptions

class BridgeSession

class ShellSession

class Notification
