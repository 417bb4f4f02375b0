/*
 * Stand-in for the device's VPN plumbing under Robolectric: a shadow of VpnService.Builder.
 * Robolectric gives the builder no shadow, so its string addAddress/addRoute/addDnsServer fail on
 * an Android-only InetAddress method and establish returns null. Here the strings are parsed by
 * the JVM and handed to the real builder's InetAddress overloads, and establish returns a real
 * descriptor (on a temp file) while a VPN network (TRANSPORT_VPN, with the builder's routes) shows
 * in ConnectivityManager; closing the descriptor takes the network away again (on the main
 * looper, as Android's close listener runs). Listed in src/test/resources/robolectric.properties.
 */
package stubs.device

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(nextNetId++)
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        connectivity.setNetworkCapabilities(network, capabilities)
        // As on Android, the VPN network's link properties carry the routes the builder was given.
        connectivity.setLinkProperties(network, LinkProperties().apply { ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").forEach(::addRoute) })
        val file = File.createTempFile("tun", null)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE, Handler(Looper.getMainLooper())) {
            connectivity.removeNetwork(network)
            file.delete()
        }
    }

    private companion object {
        /** Each tunnel gets its own net id, so closing an old one never removes its successor. */
        var nextNetId = 100
    }
}
