// Stand-in for Flutter's texture registry (Flutter's engine is not served by a registry): a surface producer
// whose surface is a real Surface over a SurfaceTexture; release tells its callback the surface is cleaned up.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    /**
     * In Flutter, SurfaceProducer is an interface with an id, made by the registry; here it is a
     * plain class.
     */
    class SurfaceProducer {
        interface Callback {
            fun onSurfaceCleanup()
        }

        private val texture = SurfaceTexture(false)
        private val surface = Surface(texture)
        private var callback: Callback? = null
        var width = 0
        var height = 0

        fun setCallback(callback: Callback) {
            this.callback = callback
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        fun getSurface() = surface

        fun release() {
            callback?.onSurfaceCleanup()
            texture.release()
        }
    }
}
