/*
 * A smoke test that prints, rather than asserts, what the activity's launch and first frame send
 * to Native.
 */
package cy.hexor.tsunagi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start. Robolectric hosts MainActivity up to resumed; the GL thread never gets a surface here,
 * so this does its part too: surface created, sized as laid out, one frame drawn. It prints the
 * native calls that came out. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    // Clearing before the activity is built keeps lines from earlier runs out of the printout.
    NativeLog.clear()
    val surface = Robolectric.buildActivity(MainActivity::class.java).setup().get().surface
    surface.onSurfaceCreated(null, null)
    surface.onSurfaceChanged(null, surface.width, surface.height)
    surface.onDrawFrame(null)
    NativeLog.lines().forEach(::println)
  }
}
