/*
 * Renders the UI with GLES 3 on demand through Native.draw and feeds touch, key and soft keyboard
 * input to Native on the GL thread via queueEvent. The methods called back from native code use
 * post to reach the activity, the clipboard and the browser on the UI thread. Each frame returns a
 * delay in milliseconds, floored at 16, after which the next frame is scheduled, so drawing
 * continues while resumed. Any input also requests a render at once. imeMode, set by keyboard(),
 * decides whether the view acts as a text editor and which input type it offers the IME.
 */
package cy.hexor.tsunagi

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.PersistableBundle
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class MeshSurface(private val activity: MainActivity) : GLSurfaceView(activity), GLSurfaceView.Renderer {
    /**
     * Divides touch coordinates into dp and is passed to every draw.
     */
    private val density get() = resources.displayMetrics.density
    private var widthPx = 0
    private var heightPx = 0
    private val imm = activity.getSystemService(InputMethodManager::class.java)
    /**
     * 0 means no keyboard, 2 asks for password input, and any other value asks for plain text
     * without suggestions.
     */
    private var imeMode = 0

    /**
     * One shared Runnable, so removeCallbacks can cancel the pending repaint before another is
     * scheduled.
     */
    private val repaint = Runnable { requestRender() }

    init {
        setEGLContextClientVersion(3)
        preserveEGLContextOnPause = true
        setRenderer(this)
        // Frames are drawn only on requestRender, so the repaint loop in onDrawFrame is what keeps
        // animation running.
        renderMode = RENDERMODE_WHEN_DIRTY
        isFocusableInTouchMode = true
        requestFocus()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        Native.surface()
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        widthPx = w
        heightPx = h
    }

    override fun onDrawFrame(gl: GL10?) {
        val nextMs = Native.draw(this, widthPx, heightPx, density)
        removeCallbacks(repaint)
        // Removing first keeps at most one repaint pending. If Native returns 0, the next frame
        // comes after 16 ms; if it returns 1000, after one second.
        postDelayed(repaint, nextMs.coerceAtLeast(16))
    }

    override fun onPause() {
        super.onPause()
        // Stops the self-rescheduling repaint loop while paused.
        removeCallbacks(repaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val phase = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> 0
            MotionEvent.ACTION_MOVE -> 1
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> 2
            MotionEvent.ACTION_CANCEL -> 3
            else -> return false
        }
        for (i in 0 until e.pointerCount) {
            // Down and up only report the pointer that changed; move and cancel report all of them
            if (phase != 0 && phase != 2 || i == e.actionIndex) {
                val id = e.getPointerId(i)
                // Coordinates are sent in dp: 300 px at density 2.0 becomes 150.
                val x = e.getX(i) / density
                val y = e.getY(i) / density
                // Queued so that touch reaches Native on the renderer thread, the same thread that
                // calls draw.
                queueEvent { Native.touch(phase, id, x, y) }
            }
        }
        requestRender()
        return true
    }

    fun startVpn() {
        post { activity.requestVpn() }
    }

    fun stopVpn() {
        post {
            activity.startService(Intent(activity, MeshVpn::class.java).setAction(MeshVpn.STOP_VPN))
        }
    }

    fun requestExitNotifications() {
        post { activity.requestExitNotifications() }
    }

    fun closeScreen() {
        post { activity.finish() }
    }

    fun openUrl(url: String) {
        post {
            val uri = Uri.parse(url)
            // Only https links are opened; if no app can handle one, it is silently ignored.
            if (uri.scheme == "https") {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: ActivityNotFoundException) {
                }
            }
        }
    }

    fun dispatchBack() {
        queueEvent { Native.back(this) }
        requestRender()
    }

    fun copyText(value: String) {
        post {
            val manager = activity.getSystemService(ClipboardManager::class.java)
            manager.setPrimaryClip(ClipData.newPlainText("tsunagi", value))
        }
    }

    fun copySecret(value: String) {
        post {
            val clip = ClipData.newPlainText("tsunagi", value)
            // EXTRA_IS_SENSITIVE marks the clip so the system clipboard preview hides its content.
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
            val manager = activity.getSystemService(ClipboardManager::class.java)
            manager.setPrimaryClip(clip)
        }
    }

    fun pasteSecret() {
        post {
            val manager = activity.getSystemService(ClipboardManager::class.java)
            val value = manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
            // An empty clipboard or a clip longer than 2048 characters is dropped; anything else
            // goes to Native as input kind 4.
            if (value != null && value.length <= 2048) input(4, value.toString())
        }
    }

    fun keyboard(mode: Int) {
        post {
            imeMode = mode
            if (mode == 0) {
                imm.hideSoftInputFromWindow(windowToken, 0)
                // restartInput makes the IME query onCreateInputConnection again, so it sees the
                // new imeMode.
                imm.restartInput(this)
            } else {
                requestFocus()
                imm.restartInput(this)
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun input(kind: Int, value: String) {
        queueEvent { Native.input(kind, value) }
        requestRender()
    }

    override fun onCheckIsTextEditor() = imeMode != 0

    override fun onCreateInputConnection(info: EditorInfo): InputConnection? {
        if (imeMode == 0) return null
        // For imeMode 2 this yields TYPE_CLASS_TEXT with the password variation; for imeMode 1 it
        // yields TYPE_CLASS_TEXT with NO_SUGGESTIONS.
        info.inputType = (if (imeMode == 2) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or
            InputType.TYPE_CLASS_TEXT
        info.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this@MeshSurface, false) {
            /**
             * Null means no composition is active. The first setComposingText sends kind 1, then
             * each update sends kind 2 with the whole composing text. The final commit sends kind
             * 3, or kind 0 when nothing was composing.
             */
            private var composing: String? = null

            override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
                if (composing == null) input(1, "")
                composing = text?.toString().orEmpty()
                input(2, composing.orEmpty())
                return true
            }

            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                input(if (composing == null) 0 else 3, text?.toString().orEmpty())
                composing = null
                return true
            }

            override fun finishComposingText(): Boolean {
                // Sends the composing text as a kind 3 commit so Native does not keep an open
                // composition.
                composing?.let { input(3, it) }
                composing = null
                return true
            }

            override fun deleteSurroundingText(before: Int, after: Int): Boolean {
                // Surrounding-text deletes become repeated delete keys, with each count clamped to
                // 0..2048, so a negative count sends nothing.
                repeat(before.coerceIn(0, 2048)) { key(KeyEvent.KEYCODE_DEL) }
                repeat(after.coerceIn(0, 2048)) { key(KeyEvent.KEYCODE_FORWARD_DEL) }
                return true
            }

            /**
             * Key events sent by the IME take the same path as hardware keys, through onKeyDown.
             */
            override fun sendKeyEvent(event: KeyEvent) = dispatchKeyEvent(event)

            override fun performEditorAction(action: Int): Boolean {
                key(KeyEvent.KEYCODE_ENTER)
                return true
            }
        }
    }

    fun key(code: Int) {
        queueEvent { Native.key(code) }
        requestRender()
    }

    /**
     * Editing and navigation keys go to Native.key; any other key with a printable character is
     * sent as kind 0 input, and the rest fall through to default handling.
     */
    override fun onKeyDown(code: Int, event: KeyEvent): Boolean =
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
            code == KeyEvent.KEYCODE_TAB || code == KeyEvent.KEYCODE_FORWARD_DEL ||
            code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DEL) {
            key(code)
            true
        } else {
            val ch = event.unicodeChar
            // unicodeChar is 0 for keys that produce no character, such as volume keys.
            if (ch > 0) {
                input(0, String(Character.toChars(ch)))
                true
            } else {
                super.onKeyDown(code, event)
            }
        }
}
