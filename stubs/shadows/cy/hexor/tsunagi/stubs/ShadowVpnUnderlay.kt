package cy.hexor.tsunagi.stubs

import android.net.Network
import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for the system's VPN manager, which VpnService.setUnderlyingNetworks asks and which
 * Robolectric lacks: it keeps the networks that the service last set.
 */
@Implements(VpnService::class)
class ShadowVpnUnderlay : ShadowVpnService() {
  var underlyingNetworks: List<Network>? = null

  @Implementation
  fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
    underlyingNetworks = networks?.toList()
    return true
  }
}
