/*
 * Hosts one full-screen MeshSurface inside a FrameLayout and handles the platform flows the
 * surface cannot run itself: VPN consent, the notification permission prompt, Back and lifecycle.
 * The surface posts calls to requestVpn and requestExitNotifications onto the main thread. Consent
 * either starts MeshVpn as a foreground service at once or opens the system consent screen, whose
 * answer comes back through onActivityResult under request code 1. A declined consent is sent back
 * into the surface as input of kind 5.
 */
package cy.hexor.tsunagi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.widget.FrameLayout

class MainActivity : Activity() {
    private lateinit var surface: MeshSurface
    /**
     * Set before the first prompt so this activity instance asks for the notification permission
     * at most once, even if the surface requests it again.
     */
    private var askedForNotifications = false

    internal fun requestExitNotifications() {
        if (Build.VERSION.SDK_INT >= 33 && !askedForNotifications &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            askedForNotifications = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surface = MeshSurface(this)
        val root = FrameLayout(this)

        // On API 30 and later the window draws edge to edge, and root pads itself by the union of
        // system bar, cutout and keyboard insets so the surface stays clear of all three.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime()
                )
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            root.fitsSystemWindows = true
        }

        root.addView(surface)
        setContentView(root)
    }

    internal fun requestVpn() {
        // prepare returns null when consent is already held; otherwise it returns the consent
        // intent to launch.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            startForegroundService(Intent(this, MeshVpn::class.java))
        } else {
            startActivityForResult(consent, 1)
        }
    }

    @Deprecated("Platform consent result")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == 1) {
            if (result == RESULT_OK) {
                startForegroundService(Intent(this, MeshVpn::class.java))
            } else {
                surface.input(5, "VPN permission was declined")
            }
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Forward system Back to the current Rust view")
    override fun onBackPressed() {
        // Back is handed to the surface instead of finishing the activity; closing happens only
        // when the surface calls closeScreen.
        surface.dispatchBack()
    }

    override fun onResume() {
        super.onResume()
        surface.onResume()
    }

    override fun onPause() {
        surface.onPause()
        super.onPause()
    }
}
