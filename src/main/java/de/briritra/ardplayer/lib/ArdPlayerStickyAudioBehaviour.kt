/*
 * Moves the player view only through translationY. onLayoutChild lays the view out normally, keeps
 * a weak reference to it and applies the current state. Every setter for state, availability or
 * insets applies the state again. Unavailability overrides the requested state without replacing
 * it, so the requested state returns once the player is available again.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import de.briritra.ardplayer.lib.utils.dpInt
import java.lang.ref.WeakReference

/**
 * CoordinatorLayout behaviour of the sticky audio player: the player view sits at the bottom of
 * the layout, collapsed to a bar, expanded to the full height or hidden, as the page asks through
 * the layout controller. The slide progress (0 collapsed, 1 expanded) goes to the slide callback.
 */
open class ArdPlayerStickyAudioBehaviour<V : View>(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<V>(context, attrs), ArdPlayerLayoutController {

    interface StickyAudioSlideCallback {
        fun onSlide(slideProgress: Float)
    }

    companion object {
        private const val TAG = "[StickyAudio]"
        /**
         * Read once, in the companion object, and shared by all instances.
         */
        private val COLLAPSED_HEIGHT = GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT.value.dpInt
    }

    private var slideCallback: StickyAudioSlideCallback? = null
    /**
     * Weak, so the behaviour does not keep a detached view alive; it is null until the first
     * layout, and until then applyState does nothing.
     */
    private var child: WeakReference<V>? = null
    private var playerUnavailable = false
    private var bottomInset = 0

    /**
     * Starts collapsed; the page changes it through setLayoutState.
     */
    override var currentLayoutState: ArdPlayerLayoutState = ArdPlayerLayoutState.COLLAPSED
        protected set

    fun setSlideCallback(callback: StickyAudioSlideCallback?) {
        slideCallback = callback
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        // The parent lays the child out first, so its height is known before the offsets are
        // computed.
        parent.onLayoutChild(child, layoutDirection)
        this.child = WeakReference(child)
        applyState()
        return true
    }

    override fun setLayoutState(state: ArdPlayerLayoutState) {
        Log.v(TAG, "layout state $state")
        currentLayoutState = state
        applyState()
    }

    override fun setPlayerUnavailable(unavailable: Boolean) {
        playerUnavailable = unavailable
        applyState()
    }

    override fun setLayoutGesturesDisabled(disabled: Boolean, reason: String) {
        Log.v(TAG, "gestures disabled: $disabled ($reason)")
    }

    override fun applySafeInsets(insets: Insets) {
        bottomInset = insets.bottom
        applyState()
    }

    private fun applyState() {
        val view = child?.get() ?: return
        val height = view.height
        // This offset leaves only the bar and the bottom inset visible; a view 800 px high with a
        // 200 px bar and a 40 px inset gives 560, and a shorter view gives 0.
        val collapsedOffset = (height - COLLAPSED_HEIGHT - bottomInset).coerceAtLeast(0).toFloat()
        val state = if (playerUnavailable) ArdPlayerLayoutState.HIDDEN else currentLayoutState
        view.translationY = when (state) {
            ArdPlayerLayoutState.EXPANDED -> 0f
            ArdPlayerLayoutState.COLLAPSED -> collapsedOffset
            // Hidden shifts the view down by its own full height.
            ArdPlayerLayoutState.HIDDEN -> height.toFloat()
        }
        // Progress is 1 minus the offset's share of the collapsed offset: expanded gives 1,
        // collapsed gives 0, hidden clamps to 0, and a view with no room to collapse reports 1.
        slideCallback?.onSlide(if (collapsedOffset > 0f) (1f - view.translationY / collapsedOffset).coerceIn(0f, 1f) else 1f)
    }
}
