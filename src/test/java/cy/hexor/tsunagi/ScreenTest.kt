/*
 * Drives a Robolectric MainActivity and its MeshSurface through touches, keys, the input
 * connection, clipboard, links, permissions and the repaint schedule, checking each against the
 * native log and Android shadows. JUnit builds a fresh instance for every test, so each gets a new
 * activity and an emptied log. Surface calls that post to the main looper take effect only after
 * idle(), while lines from the GL thread are awaited through assertNative.
 */
package cy.hexor.tsunagi

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Insets
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedMessageQueue

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
  /**
   * clear runs before setup launches the activity, so launch-time calls stay in the log that tests
   * compare in full.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).also { NativeLog.clear() }.setup()
  private val activity = controller.get()
  private val surface = activity.surface
  private val clipboard = activity.getSystemService(ClipboardManager::class.java)
  private val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Counts main-queue messages, delayed ones included; the cast needs Robolectric's paused looper
   * mode.
   */
  private fun pendingTasks() = (shadowOf(Looper.getMainLooper().queue) as ShadowPausedMessageQueue).internalGetSize()

  private fun nextTaskIn() = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

  /** Waits for the GL thread's last call, then checks every call that reached Native. */
  private fun assertNative(vararg lines: String) {
    // Awaiting the last expected line lets lines from another thread land; the comparison then
    // wants exactly these lines in order, so any extra call fails.
    NativeLog.await(lines.last())
    assertEquals(lines.toList(), NativeLog.lines())
  }

  /** Pointers with ids 7, 8, ... at the given x, y pairs. */
  private fun touch(action: Int, vararg xy: Float): MotionEvent {
    // Two floats per pointer: touch(ACTION_MOVE, 300f, 100f, 40f, 60f) gives id 7 at (300, 100)
    // and id 8 at (40, 60); an odd last value is dropped.
    val count = xy.size / 2
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = 7 + it } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
  }

  private fun press(code: Int) = surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

  @Test
  fun launchFillsPaddedRootAndDrawsWithRepaint() {
    val root = surface.parent as FrameLayout
    assertEquals(1, root.childCount)
    root.dispatchApplyWindowInsets(
      WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 50)).build(),
    )
    // Each side comes from the system bars except the bottom, where the keyboard's 50 replaces the
    // bars' 4.
    assertEquals(listOf(1, 2, 3, 50), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    // Runs what is already due, so the next scheduled task read below is the repaint.
    idle()
    surface.onSurfaceCreated(null, null)
    surface.onSurfaceChanged(null, 300, 600)
    // The second frame follows no touch, key or input, so the stand-in asks for the next in 1000 ms.
    repeat(2) { surface.onDrawFrame(null) }
    assertEquals("surface", NativeLog.lines().first())
    // The draw line carries the 300 by 600 size and ends with the delay Native asked for, which
    // the posted repaint then uses.
    assertEquals("draw MeshSurface 300 600 1 -> 1000", NativeLog.lines().last())
    assertEquals(1000, nextTaskIn())
  }

  @Test
  fun repaintIsFlooredAt16MsPendingOnceAndDroppedOnPause() {
    val before = pendingTasks()
    surface.input(0, "x")
    NativeLog.await("input 0 \"x\"")
    surface.onDrawFrame(null)
    // After an input the next frame is 16 ms ahead, not 1000; a second draw meanwhile queues no
    // further repaint, and pausing removes the pending one.
    assertEquals(16, nextTaskIn())
    surface.onDrawFrame(null)
    assertEquals(before + 1, pendingTasks())
    controller.pause()
    assertEquals(before, pendingTasks())
  }

  @Test
  fun touchReachesNative() {
    assertTrue(surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30f, 40f)))
    assertNative("touch 0 7 30 40")
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun touchPhasesReportChangedOrAllPointersInDp() {
    // At xhdpi coordinates halve, so (300, 100) gives 150, 50 and (40, 60) gives 20, 30; a
    // pointer-down at index 1 reports only id 8, as phase 0.
    surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 100f, 40f, 60f))
    surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300f, 100f, 40f, 60f))
    // No index bits means index 0, so only id 7 ends, as phase 2; move and cancel report both
    // pointers, as phases 1 and 3.
    surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 300f, 100f, 40f, 60f))
    surface.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 300f, 100f, 40f, 60f))
    assertFalse(surface.onTouchEvent(touch(MotionEvent.ACTION_HOVER_MOVE, 2f, 2f)))
    assertNative("touch 0 8 20 30", "touch 1 7 150 50", "touch 1 8 20 30", "touch 2 7 150 50", "touch 3 7 150 50", "touch 3 8 20 30")
  }

  @Test
  fun keyboardShowsAndTextReachesNative() {
    surface.keyboard(1)
    idle()
    assertTrue(keyboard.isSoftInputVisible)
    val info = EditorInfo()
    surface.onCreateInputConnection(info)!!.commitText("hi", 1)
    // Mode 1 asks for text without suggestions, and a commit with no composition reaches Native as
    // kind 0.
    assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType)
    assertNative("input 0 \"hi\"")
  }

  @Test
  fun passwordModeAndModeZeroWithoutConnection() {
    surface.keyboard(2)
    idle()
    val info = EditorInfo()
    surface.onCreateInputConnection(info)
    assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType)
    surface.keyboard(0)
    idle()
    assertFalse(keyboard.isSoftInputVisible)
    assertFalse(surface.onCheckIsTextEditor())
    assertNull(surface.onCreateInputConnection(EditorInfo()))
  }

  @Test
  fun compositionKindsClampedDeletesAndEditorAction() {
    surface.keyboard(1)
    idle()
    val connection = surface.onCreateInputConnection(EditorInfo())!!
    // The first composing text logs kind 1 with empty text, then kind 2 with the text; later ones
    // log kind 2, and commitText or finishComposingText logs kind 3 with the final text.
    connection.setComposingText("k", 1)
    connection.setComposingText("ka", 1)
    connection.commitText("か", 1)
    connection.setComposingText("n", 1)
    connection.finishComposingText()
    // Negative counts become 0, so (-4, 2) gives two forward deletes, key 112; (5000, 0) stops at
    // 2048 backspaces, key 67.
    connection.deleteSurroundingText(-4, 2)
    connection.deleteSurroundingText(5000, 0)
    connection.performEditorAction(EditorInfo.IME_ACTION_DONE)
    NativeLog.await("key 66")
    val calls = listOf("input 1 \"\"", "input 2 \"k\"", "input 2 \"ka\"", "input 3 \"か\"", "input 1 \"\"", "input 2 \"n\"", "input 3 \"n\"")
    assertEquals(calls + List(2) { "key 112" } + List(2048) { "key 67" } + "key 66", NativeLog.lines())
  }

  @Test
  fun editingKeysGoAsKeysCharactersAsInputOthersFallThrough() {
    // Tab goes as key 61, the letter as text, and volume up is left to the system.
    assertTrue(press(KeyEvent.KEYCODE_TAB))
    assertTrue(press(KeyEvent.KEYCODE_A))
    assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
    assertNative("key 61", "input 0 \"a\"")
  }

  @Test
  fun backGoesToNativeWhichClosesTheScreen() {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    NativeLog.await("back MeshSurface")
    idle()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun notificationPermissionIsAskedOnlyWhenMissingAndOnce() {
    shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
    surface.requestExitNotifications()
    idle()
    assertNull(shadowOf(activity).lastRequestedPermission)
    shadowOf(activity.application).denyPermissions(POST_NOTIFICATIONS)
    surface.requestExitNotifications()
    idle()
    // No request while granted; once denied, code 2 asks for POST_NOTIFICATIONS alone, and the
    // third call leaves that same request the last one.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(2, request.requestCode)
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
    surface.requestExitNotifications()
    idle()
    assertSame(request, shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun onlyHttpsLinksOpenAndUnhandledOnesAreIgnored() {
    surface.openUrl("http://example.org/a")
    surface.openUrl("tsunagi://exit")
    surface.openUrl("https://example.org/a")
    idle()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/a"), listOf(intent.action, intent.dataString))
    assertNull(shadowOf(activity).nextStartedActivity)
    // From here Robolectric throws ActivityNotFoundException for an intent nothing resolves; the
    // link must then be dropped without a crash.
    shadowOf(activity.application).checkActivities(true)
    surface.openUrl("https://example.org/a")
    idle()
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun clipboardCopiesAndPastesSecret() {
    surface.copyText("plain")
    idle()
    val plain = clipboard.primaryClip!!
    assertEquals("tsunagi", plain.description.label)
    assertEquals("plain", plain.getItemAt(0).text)
    assertNull(plain.description.extras)
    surface.copySecret("secret")
    idle()
    // Only the secret copy is marked sensitive, and pasting it reaches Native as input kind 4.
    assertTrue(clipboard.primaryClip!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    surface.pasteSecret()
    idle()
    assertNative("input 4 \"secret\"")
  }

  @Test
  fun pasteIgnoresEmptyClipboardAndTextOver2048() {
    surface.pasteSecret()
    idle()
    clipboard.setPrimaryClip(ClipData.newPlainText("", "x".repeat(2049)))
    surface.pasteSecret()
    idle()
    clipboard.setPrimaryClip(ClipData.newPlainText("", "y".repeat(2048)))
    surface.pasteSecret()
    idle()
    // Only the 2048-character paste reaches Native; the empty clipboard and the 2049-character
    // text log nothing.
    assertNative("input 4 \"${"y".repeat(2048)}\"")
  }
}
