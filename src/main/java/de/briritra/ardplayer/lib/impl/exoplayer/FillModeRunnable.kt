/*
 * Switches the player view between zoom (cover) and fit resizing and moves the subtitle view to
 * match. In cover mode the subtitle view is attached to the player view itself with a 32 dp bottom
 * margin; otherwise it goes inside the content frame with no margin. Both semaphores are released
 * in finally, so any thread waiting on them is unblocked even when playerView is null or a step
 * throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.R
import de.briritra.ardplayer.lib.utils.dpInt
import java.util.concurrent.Semaphore

internal open class FillModeRunnable(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSExoplayerWrapper, private val cover: Boolean) : Runnable {
    override fun run() {
        try {
            wrapper.playerView?.apply playerView@{
                resizeMode = if (cover) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                subtitleView?.apply {
                    (parent as ViewGroup).removeView(this)
                    if (cover) {
                        this@playerView.addView(this)
                        val params = (layoutParams as FrameLayout.LayoutParams)
                        params.bottomMargin = 32.dpInt
                    } else {
                        // If the layout has no view with this id, the !! throws after the subtitle
                        // view was already detached; the finally block still releases both
                        // semaphores.
                        val contentFrame = this@playerView.findViewById<ViewGroup>(R.id.exo_content_frame)!!
                        contentFrame.addView(this)
                        val params = (layoutParams as FrameLayout.LayoutParams)
                        params.bottomMargin = 0
                    }
                }
            }
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
