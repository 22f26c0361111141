package cy.hexor.tsunagi.stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

/**
 * Stand-in for Network.getAllByName, which needs libcore's per-network lookup: it hands on to the
 * JVM's resolver.
 */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
  /**
   * Ignores this network, unlike Android, which looks the name up over it.
   */
  @Implementation
  fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
