/*
 * JNI bridge to the tsunagi_android library, which is loaded when the object is first used. start
 * returns a handle that later instance calls take. The remaining functions render, and pass touch,
 * key and input events to, a MeshSurface.
 */
package cy.hexor.tsunagi

import android.content.Context

object Native {
  init {
    System.loadLibrary("tsunagi_android")
  }

  external fun trust(context: Context)

  external fun start(
    service: MeshVpn,
    context: Context,
    stateDir: String,
    cacheDir: String,
    addresses: String,
  ): Long

  external fun stop(instance: Long)

  external fun networkChanged(instance: Long, addresses: String)

  external fun failed(instance: Long): Boolean

  external fun disconnectExit(
    instance: Long,
    network: String,
    peer: String,
  ): Boolean

  external fun surface()

  external fun draw(
    host: MeshSurface,
    width: Int,
    height: Int,
    density: Float,
  ): Long

  external fun touch(
    action: Int,
    id: Int,
    x: Float,
    y: Float,
  )

  external fun key(key: Int)

  external fun input(kind: Int, value: String)

  external fun back(host: MeshSurface)
}
