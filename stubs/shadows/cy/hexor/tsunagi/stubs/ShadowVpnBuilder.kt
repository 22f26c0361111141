package cy.hexor.tsunagi.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Stand-in for the VPN device behind VpnService.Builder, which Robolectric lacks: Android's builder
 * parses addresses with libcore and asks the system for a tun device. This one records the
 * addresses, routes and DNS servers as given, and establish hands back /dev/null as the device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @RealObject lateinit var builder: VpnService.Builder
  val addresses = mutableListOf<String>()
  val routes = mutableListOf<String>()
  val dnsServers = mutableListOf<String>()

  @Implementation
  fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.also { addresses += "$address/$prefix" }

  @Implementation
  fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.also { routes += "$address/$prefix" }

  @Implementation
  fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

  /**
   * Never gives null, unlike Android, whose establish returns null when the app is not prepared or
   * was revoked.
   */
  @Implementation
  fun establish(): ParcelFileDescriptor? {
    established = this
    return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    /** The builder whose establish ran last. */
    var established: ShadowVpnBuilder? = null
  }
}
