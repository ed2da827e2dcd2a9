/*
 * Adds a Cast route button to the ExoArdPlayer view and places it in the top-right corner. Both
 * the activityContext setter and finalizeLayout call createCastButton, which builds or keeps the
 * button, re-adds it as a child and hands it to exoJsWrapper. A layout-change listener turns the
 * view's width in dp into a Breakpoint. A change of Breakpoint re-lays out the button with new
 * margins.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.view.ContextThemeWrapper
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastButtonFactory

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.descendsFrom

import de.briritra.ardplayer.lib.R

class ExoArdPlayerCast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ExoArdPlayer(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        /** Our TAG for console outputs */
        private const val TAG = "[ExoCast]"
    }

    /**
     * Width classes set by the layout listener: under 415dp is XS, 415 to 599dp is S, and anything
     * wider is SM.
     */
    enum class Breakpoint {
        XS, S, SM
    }

    /**
     * Creates the cast button and tracks the player width
     * to pick the breakpoint used for the button's margins
     */
    protected override fun finalizeLayout(context: Context) {
        // create the cast button if an activity context is already present
        this.createCastButton()

        // Listen for changes in layout to update the breakpoint of the button.
        if (this.castButtonLayoutChangeListener == null) {
            // Converts the pixel width to dp. For example, 1080px at density 2.625 gives about
            // 411dp, which is XS.
            this.castButtonLayoutChangeListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val dp = v.width / this.resources.displayMetrics.density
                this.setCurrentBreakpoint(if (dp < 415) Breakpoint.XS else if (dp <= 599) Breakpoint.S else Breakpoint.SM)
            }
            // The null check above keeps repeated finalizeLayout calls from adding the listener
            // more than once.
            this.addOnLayoutChangeListener(this.castButtonLayoutChangeListener)
        }
    }

    override var activityContext: Context? = null
        set(context) {
            // Each non-null assignment stores a new themed wrapper rather than the raw context, so
            // the button is created with the cast theme.
            field = if (context == null) {
                null
            } else {
                ContextThemeWrapper(context, R.style.Theme_CastVideosTheme)
            }

            Log.d(TAG, "change activityContext - $context")
            // Runs on every assignment, including null, so the button is dropped or rebuilt to
            // match the new context.
            this.createCastButton()
        }

    override fun isCastSupported() = true

    override fun isCasting(): Boolean {
        // Returns false when the wrapper or its cast context is null.
        return this.exoJsWrapper?.castContext?.castState == CastState.CONNECTED
    }

    private fun setCurrentBreakpoint(value: Breakpoint) {
        // Re-lays out the button only when the class actually changes, not on every layout pass.
        if (value !== this.currentBreakpoint) {
            this.currentBreakpoint = value
            this.layoutCastButton()
        }
    }

    private fun getCastButtonMargin(): Int {
        val margin = when (this.currentBreakpoint) {
            // The negative margin pulls the button outward past the corner on narrow players.
            Breakpoint.XS, Breakpoint.S -> -5
            Breakpoint.SM -> 16
        }

        // Converts dp to px; toInt truncates toward zero, so -5 at density 2.625 gives -13px.
        return (margin * this.resources.displayMetrics.density).toInt()
    }

    /**
     * Stays XS until the first layout event reports a width.
     */
    private var currentBreakpoint: Breakpoint = Breakpoint.XS
    private var castButton: MediaRouteButton? = null
    private var castButtonLayoutChangeListener: View.OnLayoutChangeListener? = null

    private fun createCastButton() {
        // always detach an existing cast button; it is only kept if its
        // context still descends from the current activity context
        val castButton = this.castButton
        if (castButton != null) {
            this.removeView(castButton)

            // The button is discarded when no activity context is set or its context doesn't
            // descend from the current one. The wrapper is told to drop its reference first.
            if (this.activityContext == null || !castButton.context.descendsFrom(this.activityContext)) {
                Log.d(TAG, "destroy cast button")
                this.exoJsWrapper?.setCastButton(null)

                this.castButton = null
            }
        }

        // if we have an activity context, create the cast button on that
        // else we simply have no cast button, earlier or later it will be created
        if (this.castButton == null) {
            val activityContext = this.activityContext
            if (activityContext != null) {
                Log.d(TAG, "create cast button, ctx: $activityContext")
                val button = MediaRouteButton(activityContext)
                this.castButton = button
                // The new button starts hidden.
                button.visibility = GONE
                CastButtonFactory.setUpMediaRouteButton(
                    activityContext.applicationContext,
                    button
                )
            }
        }

        val currentButton = this.castButton
        if (currentButton != null) {
            // Adding the button again after the removal above makes it the last child, so the
            // FrameLayout draws it on top. addView also gives it default layout params, which
            // layoutCastButton then copies.
            this.addView(currentButton)
            this.layoutCastButton()
        }

        // Passes null when there is no button, so the wrapper never keeps a detached one.
        this.exoJsWrapper?.setCastButton(this.castButton)
    }

    private fun layoutCastButton() {
        val castButton = this.castButton
        if (castButton != null) {
            // Copies the params set by addView, so this must run after the button has been added.
            var castIconParams = FrameLayout.LayoutParams(castButton.layoutParams)
            castIconParams.gravity = Gravity.RIGHT or Gravity.TOP
            castIconParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            castIconParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

            val margin = this.getCastButtonMargin()
            castIconParams.setMargins(margin, margin, margin, margin)
            castButton.layoutParams = castIconParams
        }

    }
}
