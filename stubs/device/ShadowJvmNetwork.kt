/*
 * Stand-in for the device's network stack under Robolectric: a shadow of android.net.Network whose
 * openConnection and getAllByName go through the JVM's own stack (Android's own code needs
 * Android-only methods). It extends Robolectric's ShadowNetwork, which ConnectivityManager's shadow
 * expects. Listed in src/test/resources/robolectric.properties.
 */
package stubs.device

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()

    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
