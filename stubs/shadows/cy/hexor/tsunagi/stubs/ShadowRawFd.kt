package cy.hexor.tsunagi.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Stand-in for ParcelFileDescriptor's raw descriptor calls, which need Android's FileDescriptor
 * internals. detachFd hands out the raw number, leaves it open and closes the rest; fromFd
 * duplicates a descriptor by opening /proc/self/fd/N, so closing the result leaves the caller's
 * descriptor open.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowRawFd : ShadowParcelFileDescriptor() {
  @Implementation
  fun detachFd(): Int {
    val descriptor = getFileDescriptor()
    val fd = ReflectionHelpers.getField<Int>(descriptor, "fd")
    ReflectionHelpers.setField(descriptor, "fd", -1)
    close()
    return fd
  }

  companion object {
    /**
     * Reopens the file read-write rather than duplicating the descriptor, so unlike Android's dup
     * the copy has its own offset and mode.
     */
    @JvmStatic
    @Implementation
    fun fromFd(fd: Int): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_WRITE)
  }
}
