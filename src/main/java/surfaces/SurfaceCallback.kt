/*
 * Releases one surface when run, so the release can be handed to an executor.
 */
package surfaces

import android.view.Surface

/** Kind 3: releases the surface once the camera is done with it. */
class SurfaceCallback(private val surface: Surface, private val kind: Int) : Runnable {
    override fun run() = surface.release()
}
