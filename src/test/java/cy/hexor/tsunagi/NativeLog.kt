/*
 * Lets the JVM tests read back what Native was called with, one line per call, and find the
 * MeshSurface inside MainActivity.
 */
package cy.hexor.tsunagi

import android.view.ViewGroup
import java.io.File

/** What reached the native stand-in, read from the file that TSUNAGI_NATIVE_LOG names. */
object NativeLog {
  private val file = File(System.getenv("TSUNAGI_NATIVE_LOG"))

  fun clear() = file.writeText("")

  fun lines(): List<String> = if (file.exists()) file.readLines() else emptyList()

  /** Waits for a line that the GL thread writes. */
  fun await(line: String) {
    // Polls every 5 ms for up to 5000 ms; if the line never shows, check fails with the log so
    // far.
    val deadline = System.currentTimeMillis() + 5000
    while (line !in lines()) {
      check(System.currentTimeMillis() < deadline) { "no \"$line\" in ${lines()}" }
      Thread.sleep(5)
    }
  }
}

/** The surface in the activity's own view tree: content, then the root FrameLayout. */
val MainActivity.surface
  get() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as MeshSurface
