/*
 * Runs the mesh VPN as a foreground service: it waits for a non-VPN internet network, binds the
 * whole process to it, and starts one native instance the first time such a network is adopted.
 * After that, later network and address changes are only reported to the running instance. The
 * service object itself is handed to Native.start, and its public methods build the tun interface,
 * resolve DNS over the upstream network, bind sockets to the overlay and show the exit-node
 * notification. The fields upstream, instance and closed are shared by all of these. Start
 * commands set everything up, while stop, revoke and destroy all go through shutdown.
 */
package cy.hexor.tsunagi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.widget.Toast
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class MeshVpn : VpnService() {
  /**
   * Network callbacks are delivered on this handler, and exit notification updates are posted to
   * it, so both run on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private val notifications by lazy { getSystemService(NotificationManager::class.java) }
  private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
  /**
   * True once a start command has registered the network request; it makes shutdown unregister the
   * callback and makes repeat start commands skip setup.
   */
  private var watching = false
  /**
   * Set by shutdown; callbacks, establishTun and exit updates do nothing while it is true, and the
   * next fresh start command clears it.
   */
  private var closed = false
  /**
   * Volatile so that resolveDns and resolveAddresses, which read it without the lock, see the
   * latest upstream.
   */
  @Volatile private var upstream: Network? = null
  /**
   * Handle returned by Native.start; 0 means no native instance is running.
   */
  @Volatile private var instance = 0L
  private val changes = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = useUnderlay(network)
    override fun onLinkPropertiesChanged(
      network: Network,
      properties: LinkProperties,
    ) {
      // Only changes on the currently adopted upstream are reported; other networks' events are
      // ignored.
      if (network != upstream || closed) return
      updateAddresses(properties)
    }

    override fun onLost(network: Network) {
      if (network != upstream || closed) return
      // With no upstream, the native side is told there are no physical addresses by passing an
      // empty string.
      upstream = null
      setUnderlyingNetworks(emptyArray())
      physicalAddresses = ""
      Native.networkChanged(instance, physicalAddresses)
    }
  }
  private var physicalAddresses = ""

  /**
   * Strips any scope suffix, dedupes, keeps at most 32 and joins with commas, so "fe80::1%wlan0"
   * becomes "fe80::1"; null properties give an empty string.
   */
  private fun addresses(properties: LinkProperties?) =
    properties?.linkAddresses.orEmpty().mapNotNull { address ->
      address.address.hostAddress?.substringBefore('%')
    }.distinct().take(32).joinToString(",")

  private fun updateAddresses(properties: LinkProperties?) {
    val next = addresses(properties)
    // Unchanged address lists are not reported again.
    if (next == physicalAddresses) return
    physicalAddresses = next
    Native.networkChanged(instance, next)
  }

  /**
   * Shares the service lock with establishTun and shutdown. If binding the process to the network
   * fails, the network is not adopted at all.
   */
  private fun useUnderlay(network: Network): Unit = synchronized(this) {
    if (closed || !connectivity.bindProcessToNetwork(network)) return
    upstream = network
    setUnderlyingNetworks(arrayOf(network))
    val properties = connectivity.getLinkProperties(network)
    // The first usable network starts the native instance; later networks only report their
    // addresses to it, when they differ.
    if (instance == 0L) {
      physicalAddresses = addresses(properties)
      val app = applicationContext
      // Native.trust runs before every Native.start, including restarts after a failure.
      Native.trust(app)
      instance = Native.start(
        this,
        app,
        noBackupFilesDir.absolutePath,
        cacheDir.absolutePath,
        physicalAddresses,
      )
    } else {
      updateAddresses(properties)
    }
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // These actions are handled before the watching check, so they never trigger the first-start
    // setup.
    when (intent?.action) {
      STOP_VPN -> {
        shutdown()
        stopSelf(startId)
        return START_NOT_STICKY
      }
      DISCONNECT_EXIT -> {
        val segments = intent.data?.pathSegments.orEmpty()
        // The toast appears only when the native side refuses the disconnect. A request for a
        // stale instance while watching does nothing, and any request while not watching just
        // stops the service again.
        if (watching &&
          segments.size == 2 &&
          intent.getLongExtra("instance", 0) == instance &&
          !Native.disconnectExit(instance, segments[0], segments[1])
        ) {
          Toast.makeText(
            this,
            "Exit node is busy. Try again.",
            Toast.LENGTH_SHORT,
          ).show()
        } else if (!watching) stopSelf(startId)
        return START_NOT_STICKY
      }
    }
    if (watching) {
      // startForegroundService needs startForeground again once an empty exit update has taken the
      // service out of the foreground.
      if (notifications.activeNotifications.none { it.id == NOTIFICATION_ID }) {
        startForeground(
          NOTIFICATION_ID,
          notification("vpn").setContentTitle("Starting mesh VPN").build(),
        )
      }
      // A failed instance is replaced: stopping it and zeroing the handle makes useUnderlay start
      // a fresh one on the current upstream.
      if (Native.failed(instance)) {
        Native.stop(instance)
        instance = 0
        upstream?.let(::useUnderlay)
      }
      return START_NOT_STICKY
    }
    notifications.createNotificationChannel(
      NotificationChannel(
        "vpn",
        "VPN",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    notifications.createNotificationChannel(
      NotificationChannel(
        EXIT_CHANNEL,
        "Exit node",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    val notification = notification("vpn").setContentTitle("Starting mesh VPN")
    // On API 31 and later, DEFERRED lets the system delay showing this starting notification.
    if (Build.VERSION.SDK_INT >= 31) notification.setForegroundServiceBehavior(
      Notification.FOREGROUND_SERVICE_DEFERRED,
    )
    startForeground(NOTIFICATION_ID, notification.build())
    watching = true
    // Clearing closed lets a service object that was shut down earlier run again.
    closed = false
    // onAvailable on this request calls useUnderlay, which starts the native instance once a
    // matching network exists.
    connectivity.requestNetwork(
      NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
      changes,
      main,
    )
    return START_NOT_STICKY
  }

  /**
   * Shared base for both channels; tapping the notification opens MainActivity.
   */
  private fun notification(channel: String) = Notification.Builder(this, channel)
    .setSmallIcon(R.drawable.tsunagi).setContentIntent(
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      ),
    ).setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
    .setCategory(Notification.CATEGORY_SERVICE)

  /**
   * Updates from a session other than the current instance are dropped. An empty peer removes the
   * notification and leaves the foreground state, which the next start command restores.
   */
  fun updateExitNotification(
    session: Long,
    network: String,
    peer: String,
    title: String,
    text: String,
  ) {
    main.post {
      if (closed || session != instance) return@post
      if (peer.isEmpty()) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        return@post
      }
      // FLAG_UPDATE_CURRENT swaps in this session's extras on the existing pending intent with
      // request code 1.
      val stop = PendingIntent.getService(
        this,
        1,
        Intent(this, MeshVpn::class.java).setAction(DISCONNECT_EXIT).setData(
          Uri.Builder().scheme("tsunagi").authority("exit").appendPath(network)
            .appendPath(peer)
            .build(),
        ).putExtra("instance", session),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      val notification = notification(EXIT_CHANNEL).setContentTitle(title)
        .setContentText(text).addAction(
          Notification.Action.Builder(
            null,
            "Disconnect exit node",
            stop,
          ).build(),
        )
      // IMMEDIATE shows the exit notification at once instead of letting the system defer it.
      if (Build.VERSION.SDK_INT >= 31) notification.setForegroundServiceBehavior(
        Notification.FOREGROUND_SERVICE_IMMEDIATE,
      )
      startForeground(NOTIFICATION_ID, notification.build())
    }
  }

  @Synchronized fun establishTun(
    addresses: String,
    routes: String,
    dns: String,
    mtu: Int,
    fullTunnel: Boolean,
  ): Int {
    if (closed) return -1
    val b = Builder()
      .setSession("tsunagi")
      .setMtu(mtu)
      .setBlocking(false)
      .setUnderlyingNetworks(upstream?.let { arrayOf(it) } ?: emptyArray())
    for (a in addresses.split(',')) {
      b.addAddress(a.substringBefore('/'), a.substringAfter('/').toInt())
    }
    for (r in routes.split(',')) {
      b.addRoute(r.substringBefore('/'), r.substringAfter('/').toInt())
    }
    if (dns.isNotEmpty()) b.addDnsServer(dns)
    // Outside full-tunnel mode, IPv6 traffic is allowed instead of blocked when the tun has no
    // IPv6 setup.
    if (!fullTunnel) b.allowFamily(OsConstants.AF_INET6)
    return b.establish()?.detachFd() ?: -1
  }

  /**
   * Sends a raw wire-format query over the upstream and blocks for up to 4 seconds. The callback
   * runs inline, and the response is returned whatever its rcode. No upstream, an error or a
   * timeout gives null, and the finally block cancels any pending query.
   */
  fun resolveDns(query: ByteArray): ByteArray? {
    val network = upstream ?: return null
    val result = CompletableFuture<ByteArray>()
    val cancel = CancellationSignal()
    return try {
      DnsResolver.getInstance().rawQuery(
        network,
        query,
        DnsResolver.FLAG_EMPTY,
        { it.run() },
        cancel,
        object : DnsResolver.Callback<ByteArray> {
          override fun onAnswer(response: ByteArray, rcode: Int) {
            result.complete(response)
          }

          override fun onError(error: DnsResolver.DnsException) {
            result.completeExceptionally(error)
          }
        },
      )
      result.get(4, TimeUnit.SECONDS)
    } catch (_: Exception) {
      null
    } finally {
      cancel.cancel()
    }
  }

  /**
   * Resolves through the upstream network into a comma-joined list; this gives null when there is
   * no upstream or the host is unknown.
   */
  fun resolveAddresses(host: String): String? = try {
    upstream?.getAllByName(host)?.mapNotNull { it.hostAddress }?.joinToString(",")
  } catch (_: UnknownHostException) {
    null
  }

  /**
   * Finds a VPN-transport network that has source among its addresses and binds the socket to it.
   * fromFd works on a duplicate, so closing it leaves the caller's fd open.
   */
  fun bindOverlaySocket(fd: Int, source: String): Boolean {
    val network = connectivity.allNetworks.firstOrNull { network ->
      connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
        connectivity.getLinkProperties(network)?.linkAddresses.orEmpty().any {
          it.address.hostAddress == source
        }
    } ?: return false
    return try {
      ParcelFileDescriptor.fromFd(fd).use { network.bindSocket(it.fileDescriptor) }
      true
    } catch (_: IOException) {
      false
    }
  }

  /**
   * Called when the VPN permission is revoked; the service shuts down and stops itself.
   */
  override fun onRevoke() {
    shutdown()
    stopSelf()
  }

  override fun onDestroy() {
    shutdown()
    super.onDestroy()
  }

  /**
   * Idempotent through closed. The callback is unregistered before the native instance stops, so
   * no networkChanged call reaches a stopped instance; then the process binding and foreground
   * notification are cleared.
   */
  @Synchronized private fun shutdown() {
    if (closed) return
    closed = true
    if (watching) connectivity.unregisterNetworkCallback(changes)
    if (instance != 0L) Native.stop(instance)
    // A later start command on this same service object then starts afresh.
    watching = false
    instance = 0
    connectivity.bindProcessToNetwork(null)
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  companion object {
    /**
     * Public so that other components can send this action to stop the VPN.
     */
    const val STOP_VPN = "cy.hexor.tsunagi.STOP_VPN"
    private const val DISCONNECT_EXIT = "cy.hexor.tsunagi.DISCONNECT_EXIT"
    private const val NOTIFICATION_ID = 1
    private const val EXIT_CHANNEL = "exit-node"
  }
}
