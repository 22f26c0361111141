/*
 * Runs MeshVpn as a Robolectric service, plus MainActivity's VPN calls, feeding it test networks
 * through the ConnectivityManager shadow and checking native log lines, notifications, the
 * established VPN builder and the underlying networks. connect starts the service, makes upstream
 * (network 100) available and reads the new instance's handle from the start line; later
 * expectations are written in terms of that handle and handle + 1. Commands go in through
 * startCommand with explicit start ids so that stopSelf can be checked by id. Tunnel, DNS, lookup
 * and descriptor calls run on the shadows under stubs.
 */
package cy.hexor.tsunagi

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import cy.hexor.tsunagi.stubs.ShadowVpnBuilder
import cy.hexor.tsunagi.stubs.ShadowVpnUnderlay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.xbill.DNS.*
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class VpnTest {
  private val app = RuntimeEnvironment.getApplication()
  private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
  private val connectivity = shadowOf(connectivityManager)
  private val upstream = ShadowNetwork.newInstance(100)
  /**
   * Created but not started; the log is cleared first so tests see every native call from the
   * first start on.
   */
  private val vpn = Robolectric.buildService(MeshVpn::class.java, Intent(app, MeshVpn::class.java)).also { NativeLog.clear() }.create()
  private val service = vpn.get()
  /**
   * Tests add an "instance" extra to aim this at one native handle.
   */
  private val disconnect = Intent(app, MeshVpn::class.java).setAction("cy.hexor.tsunagi.DISCONNECT_EXIT")
    .setData(Uri.parse("tsunagi://exit/home/peer1"))

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Link properties with "address/prefix" entries. */
  private fun link(vararg addresses: String) = LinkProperties().apply {
    // "fe80::1%1/64" gives host fe80::1%1 and prefix 64; an entry with no slash hands the whole
    // string to toInt and throws.
    for (a in addresses) addLinkAddress(LinkAddress(InetAddress.getByName(a.substringBefore('/')), a.substringAfter('/').toInt()))
  }

  /** Starts the service, makes the upstream network available with these addresses, and returns the native handle. */
  private fun connect(vararg addresses: String): Long {
    vpn.startCommand(0, 1)
    connectivity.setLinkProperties(upstream, link(*addresses))
    // single() also checks that the service registered exactly one callback.
    connectivity.networkCallbacks.single().onAvailable(upstream)
    // The handle is the number after "-> " in the start line, so "... -> 5" gives 5.
    return NativeLog.lines().last().substringAfter("-> ").toLong()
  }

  /**
   * Delivers the intent with this start id, which the stopSelfId checks compare against.
   */
  private fun command(intent: Intent, startId: Int) = vpn.withIntent(intent).startCommand(0, startId)

  private fun stop() = command(Intent(app, MeshVpn::class.java).setAction(MeshVpn.STOP_VPN), 9)

  /**
   * The list the service last handed to setUnderlyingNetworks, or null if it never did.
   */
  private fun underlying() = Shadow.extract<ShadowVpnUnderlay>(service).underlyingNetworks

  /**
   * The VpnConfig inside the last established builder, read by reflection.
   */
  private fun config() = ReflectionHelpers.getField<VpnConfig>(ShadowVpnBuilder.established!!.builder, "mConfig")

  private fun title() = shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)

  private fun query(name: String) = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN)).toWire()

  /**
   * Routes all IPv4 and IPv6 traffic with MTU 1280; the result is the tunnel descriptor, or -1
   * once revoked.
   */
  private fun tun(addresses: String, dns: String, fullTunnel: Boolean) = service.establishTun(addresses, "0.0.0.0/0,::/0", dns, 1280, fullTunnel)

  /** MainActivity built, and startVpn called on its surface with the given consent result. */
  private fun startVpn(consent: Intent?) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    // An intent here means consent is still needed; null means it is already held.
    ShadowVpnService.setPrepareResult(consent)
    it.surface.startVpn()
    idle()
  }

  /**
   * Takes the next started service off Robolectric's list, or null when none was started.
   */
  private fun startedService() = shadowOf(app).nextStartedService?.component?.className

  @Test
  fun consentGivenStartsTheService() {
    val activity = startVpn(Intent("consent"))
    val consent = shadowOf(activity).nextStartedActivityForResult
    // Consent is asked with request code 1, and RESULT_OK starts MeshVpn.
    assertEquals(1, consent.requestCode)
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    assertEquals(MeshVpn::class.java.name, startedService())
  }

  @Test
  fun consentDeclinedIsReportedAndConsentHeldStartsAtOnce() {
    val activity = startVpn(Intent("consent"))
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // A declined consent reaches Native as input kind 5 and starts nothing; with consent held, a
    // second activity starts the service at once.
    NativeLog.await("input 5 \"VPN permission was declined\"")
    assertNull(startedService())
    startVpn(null)
    assertEquals(MeshVpn::class.java.name, startedService())
  }

  @Test
  fun serviceStartsTheInstanceOnTheFirstNetwork() {
    val handle = connect("192.168.1.5/24")
    val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
    assertEquals(listOf("vpn", "exit-node"), channels.map { (it as NotificationChannel).id })
    assertEquals("Starting mesh VPN", title())
    assertEquals(upstream, connectivityManager.boundNetworkForProcess)
    assertEquals(listOf(upstream), underlying())
    val start = "start MeshVpn Application \"${service.noBackupFilesDir}\" \"${service.cacheDir}\" \"192.168.1.5\" -> $handle"
    // A trust call comes first, then start with the no-backup and cache folders and the upstream's
    // address.
    assertEquals(listOf("trust Application", start), NativeLog.lines())
  }

  @Test
  fun addressesAreScopelessDistinctAtMost32AndReportedOnlyOnChange() {
    val handle = connect("192.168.1.5/24", "192.168.1.5/16", "fe80::1%1/64", *Array(40) { "10.1.0.$it/32" })
    val expected = listOf("192.168.1.5", "fe80:0:0:0:0:0:0:1") + List(30) { "10.1.0.$it" }
    assertTrue(NativeLog.lines().last().endsWith("\"${expected.joinToString(",")}\" -> $handle"))
    NativeLog.clear()
    val callback = connectivity.networkCallbacks.single()
    // Same properties again log nothing, a new address logs one networkChanged line, and a later
    // network with that same address switches the underlying network without a line.
    callback.onLinkPropertiesChanged(upstream, connectivityManager.getLinkProperties(upstream)!!)
    callback.onLinkPropertiesChanged(upstream, link("192.168.1.6/24"))
    val later = ShadowNetwork.newInstance(102)
    connectivity.setLinkProperties(later, link("192.168.1.6/24"))
    callback.onAvailable(later)
    assertEquals(listOf(later), underlying())
    assertEquals(listOf("networkChanged $handle \"192.168.1.6\""), NativeLog.lines())
  }

  @Test
  fun lostUpstreamReportsNoneAndOtherNetworksOrLateCallbacksAreIgnored() {
    val handle = connect("192.168.1.5/24")
    val callback = connectivity.networkCallbacks.single()
    val other = ShadowNetwork.newInstance(101)
    connectivity.setLinkProperties(other, link("10.9.9.9/8"))
    NativeLog.clear()
    // Changes and losses on a network other than the upstream are ignored.
    callback.onLinkPropertiesChanged(other, link("10.8.8.8/8"))
    callback.onLost(other)
    // Losing the upstream empties the underlying list and reports an empty address; the next
    // available network becomes the upstream with the address set for it, not the one passed in
    // the ignored change.
    callback.onLost(upstream)
    assertEquals(emptyList<Network>(), underlying())
    callback.onAvailable(other)
    stop()
    // After stop, late callbacks log nothing and leave the underlying list as it was.
    callback.onLinkPropertiesChanged(other, link("10.8.8.8/8"))
    callback.onLost(other)
    callback.onAvailable(upstream)
    assertEquals(listOf(other), underlying())
    assertEquals(listOf("networkChanged $handle \"\"", "networkChanged $handle \"10.9.9.9\"", "stop $handle"), NativeLog.lines())
  }

  @Test
  fun failedInstanceIsReplacedOnTheSameUpstream() {
    val handle = connect("192.168.1.5/24")
    // A repeat start asks Native whether the instance failed; false keeps it.
    command(Intent(app, MeshVpn::class.java), 2)
    Native.stop(handle)
    // Once it reports true, the service stops it again, calls trust and starts a new instance on
    // the same address, whose handle is one higher.
    command(Intent(app, MeshVpn::class.java), 3)
    val lines = NativeLog.lines()
    assertEquals(listOf("failed $handle -> false", "stop $handle", "failed $handle -> true", "stop $handle", "trust Application"), lines.subList(2, 7))
    assertTrue(lines.last().endsWith("\"192.168.1.5\" -> ${handle + 1}"))
  }

  @Test
  fun stopVpnShutsDownOnceAndALaterStartStartsAfresh() {
    val handle = connect("192.168.1.5/24")
    Robolectric.buildActivity(MainActivity::class.java).setup().get().surface.stopVpn()
    idle()
    // stopVpn sends MeshVpn an intent, delivered here with start id 2.
    command(shadowOf(app).nextStartedService, 2)
    assertTrue(connectivity.networkCallbacks.isEmpty())
    assertNull(connectivityManager.boundNetworkForProcess)
    assertNull(shadowOf(service).lastForegroundNotification)
    assertEquals(2, shadowOf(service).stopSelfId)
    command(Intent(app, MeshVpn::class.java), 3)
    assertEquals("Starting mesh VPN", title())
    connectivity.networkCallbacks.single().onAvailable(upstream)
    vpn.destroy()
    // Each instance is stopped exactly once, the second by destroy.
    val calls = NativeLog.lines().filter { it.startsWith("stop") || it.startsWith("failed") || it.startsWith("trust") }
    assertEquals(listOf("trust Application", "stop $handle", "trust Application", "stop ${handle + 1}"), calls)
  }

  @Test
  fun revokeShutsDownAndTheTunnelIsRefusedAfter() {
    val handle = connect("192.168.1.5/24")
    service.onRevoke()
    // Revoking stops the service and the instance; a tunnel asked for afterwards gets -1.
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals("stop $handle", NativeLog.lines().last())
    assertEquals(-1, tun("10.0.0.2/32", "", false))
  }

  @Test
  fun establishTunBuildsTheInterface() {
    connect("192.168.1.5/24")
    val fd = tun("10.0.0.2/32,fd00::2/128", "10.0.0.1", false)
    // The descriptor refers to /dev/null, the device the builder hands back.
    assertEquals("/dev/null", File("/proc/self/fd/$fd").canonicalPath)
    val builder = ShadowVpnBuilder.established!!
    assertEquals(listOf("10.0.0.2/32", "fd00::2/128"), builder.addresses)
    assertEquals(listOf("0.0.0.0/0", "::/0"), builder.routes)
    assertEquals(listOf("10.0.0.1"), builder.dnsServers)
    // Session name, MTU, IPv6 allowed and the upstream as underlying network, read from the
    // config.
    assertEquals(listOf("tsunagi", 1280, true, listOf(upstream)), config().run { listOf(session, mtu, allowIPv6, underlyingNetworks.toList()) })
  }

  @Test
  fun fullTunnelKeepsIPv6AndAnEntryWithoutPrefixThrows() {
    connect("192.168.1.5/24")
    tun("10.0.0.2/32", "", true)
    // With fullTunnel set the config does not allow IPv6, and an empty DNS string adds no server.
    assertFalse(config().allowIPv6)
    assertEquals(emptyList<String>(), ShadowVpnBuilder.established!!.dnsServers)
    // A missing prefix surfaces as NumberFormatException from establishTun.
    assertThrows(NumberFormatException::class.java) { tun("10.0.0.2", "", true) }
  }

  @Test
  fun engineResolvesOverTheUpstreamAndBindsOverlaySockets() {
    connect("192.168.1.5/24")
    // The query goes out in DNS wire format and the answer comes back the same way;
    // resolveAddresses gives a comma-separated list.
    val answer = Message(service.resolveDns(query("localhost."))!!).getSection(Section.ANSWER)
    assertEquals(InetAddress.getByName("127.0.0.1"), (answer.single() as ARecord).address)
    assertTrue("127.0.0.1" in service.resolveAddresses("localhost")!!.split(","))
    val overlay = ShadowNetwork.newInstance(200)
    connectivity.addNetwork(overlay, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
    connectivity.setNetworkCapabilities(overlay, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
    connectivity.setLinkProperties(overlay, link("10.0.0.2/32"))
    val fd = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE).detachFd()
    assertTrue(service.bindOverlaySocket(fd, "10.0.0.2"))
    assertEquals(1, shadowOf(overlay).boundSocketCount())
    assertTrue(File("/proc/self/fd/$fd").exists())
    assertFalse(service.bindOverlaySocket(fd, "10.0.0.3"))
  }

  @Test
  fun resolversAnswerUnknownNamesAndNullWithoutUpstream() {
    // Before any upstream both resolvers give null.
    assertNull(service.resolveDns(query("localhost.")))
    assertNull(service.resolveAddresses("localhost"))
    connect("192.168.1.5/24")
    val answer = service.resolveDns(query("nonexistent.invalid."))!!
    // An unknown name still gets an answer, with rcode NXDOMAIN, while resolveAddresses gives
    // null.
    assertEquals(Rcode.NXDOMAIN, Message(answer).rcode)
    assertNull(service.resolveAddresses("nonexistent.invalid"))
  }

  @Test
  fun exitNotificationActionDisconnectsTheExit() {
    val handle = connect("192.168.1.5/24")
    service.updateExitNotification(handle, "home", "peer1", "Exit node", "Through peer1")
    idle()
    val notification = shadowOf(service).lastForegroundNotification
    command(Intent(app, MeshVpn::class.java), 2)
    // The exit notification uses the exit-node channel, and a repeat start keeps its title.
    assertEquals(listOf("exit-node", "Exit node"), listOf(notification.channelId, title()))
    val action = notification.actions.single()
    assertEquals("Disconnect exit node", action.title)
    command(shadowOf(action.actionIntent).savedIntent, 2)
    idle()
    // The action's intent leads to disconnectExit for that instance, home and peer1, and removes
    // the foreground notification; the next start shows the starting one again.
    assertEquals("disconnectExit $handle \"home\" \"peer1\" -> true", NativeLog.lines().last())
    assertNull(shadowOf(service).lastForegroundNotification)
    command(Intent(app, MeshVpn::class.java), 3)
    assertEquals("Starting mesh VPN", title())
  }

  @Test
  fun staleExitUpdatesAndOlderActionsAreIgnoredAndABusyEngineShowsAToast() {
    val handle = connect("192.168.1.5/24")
    // An update for a handle that is not running is ignored.
    service.updateExitNotification(handle + 1, "home", "peer1", "Exit node", "")
    idle()
    assertEquals("Starting mesh VPN", title())
    command(Intent(disconnect).putExtra("instance", handle - 1), 2)
    assertFalse(NativeLog.lines().any { it.startsWith("disconnectExit") })
    Native.stop(handle)
    command(Intent(disconnect).putExtra("instance", handle), 3)
    // With the instance already stopped by the test, the disconnect shows the busy toast and the
    // service keeps running.
    assertEquals("Exit node is busy. Try again.", ShadowToast.getTextOfLatestToast())
    assertFalse(shadowOf(service).isStoppedBySelf)
    stop()
    service.updateExitNotification(handle, "home", "peer1", "Exit node", "")
    idle()
    // Once the service has stopped, an update posts no notification.
    assertNull(title())
  }

  @Test
  fun exitActionStopsAServiceThatIsNotRunning() {
    command(Intent(disconnect).putExtra("instance", 0L), 4)
    // With no instance running, the exit action only stops the service with its start id and makes
    // no native call.
    assertEquals(4, shadowOf(service).stopSelfId)
    assertEquals(emptyList<String>(), NativeLog.lines())
  }
}
