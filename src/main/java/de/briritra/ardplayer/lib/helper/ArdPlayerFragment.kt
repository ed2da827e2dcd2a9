/*
 * Hosts the ExoArdPlayer view inside the fragment's container and drives it from the fragment
 * lifecycle. The player is built on the first onStart with a themed application context, and the
 * activity is handed over separately and released on detach or destroy. Forced controls and
 * fullscreen are kept in fields and pushed to the player if it already exists or when it is
 * created. instanceListener receives the player when it is created and null when the fragment is
 * destroyed.
 */
package de.briritra.ardplayer.lib.helper

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope
import de.briritra.ardplayer.lib.ArdPlayerPublicInterface
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.utils.AccessibilityUtils
import de.briritra.ardplayer.lib.utils.isTV
import java.lang.ref.WeakReference

class ArdPlayerFragment :
    ArdPlayerFragments(),
    AccessibilityUtils.AccessibilityStateCallback {
    /**
     * Variable to hold the [CastMenuMediaRouterManager]. Only initialized when [useCastImpl] is enabled.
     */
    private var mediaRouterManager: CastMenuMediaRouterManager? = null

    /**
     * Listener that receives the player instance once it is created, and null when the fragment is destroyed.
     */
    var instanceListener: ((ArdPlayerPublicInterface?) -> Unit)? = null
        set(value) {
            // A listener set after the player already exists is called at once, so a late
            // subscriber still receives the instance.
            field = value
            if (value != null && playerView != null) {
                value.invoke(playerView)
            }
        }

    /** Is the system in TV mode or not? */
    private val isTV by lazy { requireContext().isTV }

    /**
     * Set by the accessibility observer and stored, so a player created later also gets
     * forced-visible controls.
     */
    private var isAccessible: Boolean = false
        set(value) {
            playerView?.setForceControlsVisible(value)
            field = value
        }

    override var allowFullscreen: Boolean = true
        set(value) {
            playerView?.setAllowFullscreen(value)
            field = value
        }

    override fun onAttach(ctx: Context) {
        super.onAttach(ctx)
        playerView?.setActivityContext(ctx)
        activityContext = WeakReference(ctx)
        AccessibilityUtils.observeAccessibilityState(ctx, this)
    }

    override fun onDetach() {
        super.onDetach()
        Log.v(TAG, "detach")
        dereference()
    }

    /**
     * Helper method to de-reference objects that had a strong reference to the fragments activity
     */
    private fun dereference() {
        activityContext = null

        playerView?.setActivityContext(null)
        viewContainer?.removeAllViews()

        AccessibilityUtils.removeObserver(this)
    }

    override fun onStart() {
        super.onStart()
        Log.v(TAG, "start => create? ($playerView)")
        // An existing player is restarted; the run block builds a new one when the safe call
        // yields null, as it does while playerView is null.
        playerView?.onStart()
            ?: run {
                val context = activityContext?.get() ?: requireContext()
                // The player gets the application context with the activity theme, so its own
                // context holds no activity. The activity goes in through setActivityContext,
                // which dereference clears.
                val appContext = ContextThemeWrapper(context.applicationContext, context.theme)
                val wrappedContext = ContextThemeWrapper(appContext, R.style.Theme_CastVideosTheme)
                // destroy any previous MediaRouterManager
                mediaRouterManager?.destroy()
                mediaRouterManager = null
                // we now create our ardplayer instance
                val player = ExoArdPlayer(wrappedContext).also { exo ->
                    exo.setActivityContext(activityContext?.get())
                    exo.setForceControlsVisible(isAccessible)
                    exo.setAllowFullscreen(allowFullscreen)
                    viewContainer?.addView(exo)
                    setBehavior(wrappedContext)

                    if (useCastImpl) {
                        mediaRouterManager = CastMenuMediaRouterManager(exo, lifecycleScope, context)
                    }
                }
                // The listener runs before playerView is assigned, and applyArguments runs only
                // after it is assigned.
                instanceListener?.invoke(player)
                playerView = player
                applyArguments()
            }

        // Because the fragment is passed as lifecycle owner, the back callback is active only
        // while the fragment is started and is removed when it is destroyed.
        playerView?.let { pv ->
            requireActivity().onBackPressedDispatcher.addCallback(this, pv.onBackPressedCallback)
        }
    }

    override fun onResume() {
        super.onResume()

        // if we're on Android TV, request focus for the player
        if (isTV) playerView?.requestViewFocus()
    }

    override fun onStop() {
        super.onStop()
        playerView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The cast manager and the listener are released before dereference runs and before the
        // player itself is destroyed.
        mediaRouterManager?.destroy()
        mediaRouterManager = null
        instanceListener?.invoke(null)

        dereference()

        playerView?.destroy()
        playerView = null
    }

    override fun accessibilityStateChanged(isActive: Boolean) {
        isAccessible = isActive
    }

    companion object {
        /** Class identifying TAG for logs. */
        const val TAG = "[FRAGMENT]"
    }
}
