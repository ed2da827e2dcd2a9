/*
 * Base fragment that hosts an ExoArdPlayer inside a FrameLayout it builds itself. It carries the
 * player settings through fragment arguments, XML attributes and saved state: three flags (cast
 * button, fullscreen button, sticky audio layout) plus a JSON-encoded PlayerConfig and
 * MediaCollection. Every incoming source is read through loadFromBundle, and persistToBundle
 * writes the flags back under the same keys. applyArguments hands the decoded config to playerView
 * once per argument set and does nothing while playerView is null. setBehavior attaches or reuses
 * a sticky audio CoordinatorLayout behaviour when that layout is enabled.
 */
package de.briritra.ardplayer.lib.helper

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import de.briritra.ardplayer.lib.ArdPlayerStickyAudioBehaviour
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import java.lang.ref.WeakReference
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class ArdPlayerFragments: Fragment() {
    companion object {
        const val TAG = "[FRAGMENT_BASE]"

        const val EXTRA_PC = "ARDPF_E_PC"
        const val EXTRA_MC = "ARDPF_E_MC"
        const val EXTRA_SHOW_FULLSCREEN = "ARDPF_SHOW_FULLSCREEN"
        const val EXTRA_SHOW_CAST = "ARDPF_SHOW_CAST"
        const val EXTRA_AUDIO_LAYOUT_STICKY = "ARDPF_AUDIO_STICKY_LAYOUT"

        /**
         * Writes every key. A null pc or mc is stored as an empty string, and applyArguments
         * treats that as no config, so setConfig only runs when both are given. For example,
         * configureBundle(pc = p) stores EXTRA_MC = "", and applyArguments then skips setConfig.
         */
        fun configureBundle(bundle: Bundle = Bundle(), pc: PlayerConfig? = null, mc: MediaCollection? = null, showFullscreen: Boolean = false, showCast: Boolean = false, stickyAudioPlayer: Boolean = false): Bundle {
            bundle.putString(EXTRA_PC, pc?.let { Json.encodeToString(it) } ?: "" )
            bundle.putString(EXTRA_MC, mc?.let { Json.encodeToString(it) } ?: "" )
            bundle.putBoolean(EXTRA_SHOW_FULLSCREEN, showFullscreen)
            bundle.putBoolean(EXTRA_SHOW_CAST, showCast)
            bundle.putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, stickyAudioPlayer)
            return bundle
        }

        /**
         * Only overwrites keys whose argument is non-null, so omitted values keep what the bundle
         * already held; a config can be replaced here but never cleared.
         */
        fun updateBundle(bundle: Bundle, pc: PlayerConfig? = null, mc: MediaCollection? = null, showFullscreen: Boolean? = null, showCast: Boolean? = null, stickyAudioPlayer: Boolean? = null): Bundle {
            if (pc != null) bundle.putString(EXTRA_PC, Json.encodeToString(pc))
            if (mc!= null) bundle.putString(EXTRA_MC, Json.encodeToString(mc))
            if (showFullscreen != null) bundle.putBoolean(EXTRA_SHOW_FULLSCREEN, showFullscreen)
            if (showCast != null) bundle.putBoolean(EXTRA_SHOW_CAST, showCast)
            if (stickyAudioPlayer != null) bundle.putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, stickyAudioPlayer)
            return bundle
        }
    }
    // view component which can be added to activities/fragments
    protected var playerView: ExoArdPlayer? = null

    /**
     * Built once in onCreateView and returned again on later view creations; setBehavior reads its
     * parent and layout params.
     */
    protected var viewContainer: FrameLayout? = null

    // activity context to cast from (as this is not available from the view itself)
    protected var activityContext: WeakReference<Context>? = null

    /**
     * Set to true after the first onStart has run setBehavior.
     */
    protected var started = false

    protected var useCastImpl = false

    protected var useStickyAudioLayout = false

    /**
     * Supplied by subclasses; its current value is the default whenever an attribute or bundle
     * lacks the fullscreen key.
     */
    protected abstract var allowFullscreen: Boolean

    /**
     * Makes applyArguments run at most once per setArguments call; setArguments resets it to
     * false.
     */
    private var argumentsApplied = false

    // region State handling
    override fun onStart() {
        super.onStart()

        // The weak reference may be unset or cleared; in that case the fragment's own context is
        // used, and requireContext throws if the fragment is not attached.
        val ctx = activityContext?.get() ?: requireContext()

        // Runs here because the container's parent and layout params only exist once the view is
        // attached.
        this.setBehavior(ctx)
        started = true
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)

        Log.v(TAG, "onInflate ")

        // Each attribute defaults to the field's current value, so an attribute missing from the
        // XML leaves the field unchanged.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArdPlayerFragment)

        useCastImpl = array.getBoolean(
            R.styleable.ArdPlayerFragment_showCastButton,
            useCastImpl
        )

        allowFullscreen = array.getBoolean(
            R.styleable.ArdPlayerFragment_showFullscreenButton,
            allowFullscreen
        )

        useStickyAudioLayout = array.getBoolean(
            R.styleable.ArdPlayerFragment_stickyAudioLayout,
            useStickyAudioLayout
        )

        array.recycle()

        // Runs after the attributes, so flags from saved state override the XML values.
        loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.v(TAG, "onCreateView - instance ${playerView}")

        // If playerView is still null when the container is first built, it is not added here on
        // later calls either.
        if (viewContainer == null) {
            viewContainer = FrameLayout(inflater.context).apply {
                playerView?.let {
                    addView(it)
                }
            }
        }
        // Non-null because the block above assigns it whenever it was null.
        return viewContainer!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // Restores the flags persisted by onSaveInstanceState, which also overrides values set
        // earlier in onInflate.
        loadFromBundle(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        persistToBundle(outState)
    }

    /**
     * Saved state uses the argument keys, so saved state and arguments share one format.
     */
    private fun persistToBundle(outBundle: Bundle?) {
        outBundle?.putBoolean(EXTRA_SHOW_CAST, useCastImpl)
        outBundle?.putBoolean(EXTRA_SHOW_FULLSCREEN, allowFullscreen)
        outBundle?.putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, useStickyAudioLayout)
    }

    private fun loadFromBundle(args: Bundle?) {
        // The current value serves both as the getBoolean default for a missing key and as the
        // fallback for a null bundle.
        useCastImpl = args?.getBoolean(EXTRA_SHOW_CAST, useCastImpl) ?: useCastImpl
        allowFullscreen = args?.getBoolean(EXTRA_SHOW_FULLSCREEN, allowFullscreen) ?: allowFullscreen
        useStickyAudioLayout = args?.getBoolean(EXTRA_AUDIO_LAYOUT_STICKY, useStickyAudioLayout) ?: useStickyAudioLayout
    }


    override fun setArguments(args: Bundle?) {
        argumentsApplied = false
        loadFromBundle(args)
        // Writes the merged flags back into the caller's bundle, so the stored arguments hold all
        // three keys even if the caller set only some of them.
        persistToBundle(args)
        // Fragment.setArguments throws IllegalStateException once the fragment is added and its
        // state saved; in that case the new values are merged into the existing arguments bundle
        // instead.
        try {
            super.setArguments(args)
        } catch (ex: IllegalStateException) {
            (super.getArguments() ?: Bundle()).putAll(args)
        }

        Log.v(TAG, "got args $useCastImpl, $allowFullscreen, $useStickyAudioLayout ($args)")

        // Pushes the new config into playerView right away if it already exists; otherwise a later
        // call to applyArguments does it.
        applyArguments()
    }

    // endregion

    // region Helper
    protected fun setBehavior(ctx: Context) {

        Log.v(TAG, "setBehaviour (audio: $useStickyAudioLayout)")

        if (useStickyAudioLayout) {
            val parent = viewContainer?.parent
            // Inside a FragmentContainerView, the container is the CoordinatorLayout's direct
            // child, so the behaviour must go on its params rather than on viewContainer's.
            val layoutParams: ViewGroup.LayoutParams? = when (parent) {
                is FragmentContainerView -> {
                    parent.layoutParams
                }
                else -> {
                    viewContainer?.layoutParams
                }
            }
            if (layoutParams is CoordinatorLayout.LayoutParams) {
                val currentBehaviour = layoutParams.behavior
                // An existing behaviour is reused instead of replaced, so sibling views keep the
                // same instance.
                if (currentBehaviour is ArdPlayerStickyAudioBehaviour<*>) {
                    // AudioBehaviour is already registered - check if we have to re-register if another fragment uses the existing CoordinatorLayout
                    // (playerView was recreated since the ArdPlayerView instance does not match the behaviour anymore)
                    if (playerView?.layoutController != currentBehaviour) {
                        Log.v(TAG, "re-register existing behaviour")
                        playerView?.let {
                            currentBehaviour.setSlideCallback(it)
                            it.layoutController = currentBehaviour
                        }
                    } else {
                        Log.v(TAG, "behaviour already registered")
                    }
                } else {
                    Log.v(TAG, "create new behaviour")
                    // When a new behaviour is created, it is linked both ways: the player gets
                    // slide callbacks, and the behaviour becomes the player's layoutController.
                    // The view is then stretched to fill the coordinator.
                    val behaviour = ArdPlayerStickyAudioBehaviour<ViewGroup>(ctx, null)
                    playerView?.let {
                        behaviour.setSlideCallback(it)
                        it.layoutController = behaviour
                    }
                    layoutParams.behavior = behaviour
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                }
                viewContainer?.setBackgroundColor(ArdPlayerColors.DarkColorPrimaryDark.getFrom(ctx, playerView?.theme))
            } else {
                // Outside a CoordinatorLayout no behaviour is attached; the call only logs an
                // error and leaves layoutController as it was.
                Log.e(TAG, "Could not set sticky audio behaviour for non-coordinatorlayout parent view $layoutParams")
            }
        } else {
            // Clearing the controller stops the player from using a behaviour from an earlier
            // sticky setup.
            playerView?.layoutController = null
        }
    }

    protected fun applyArguments() {
        if (argumentsApplied) return
        playerView?.let {
            // The flag is set only when playerView exists, so a call made before the player is
            // created is retried by a later call.
            argumentsApplied = true
            val ctx = activityContext?.get() ?: requireContext()

            this.setBehavior(ctx)
            val arguments = this.arguments


            if (arguments != null) {

                val pc = arguments.getString(EXTRA_PC, "")
                val mc = arguments.getString(EXTRA_MC, "")

                // Both strings must be non-blank. For example, pc = "{...}" with mc = "" skips
                // setConfig, and the player keeps its previous config.
                if (!pc!!.isBlank() && !mc!!.isBlank()) {
                    // Nullable serializers let the JSON text "null", which is not blank, decode to
                    // a null value that is passed on to setConfig.
                    val newPc: PlayerConfig? = Json.decodeFromString(PlayerConfig.serializer().nullable, pc)
                    val newMc: MediaCollection? = Json.decodeFromString(MediaCollection.serializer().nullable, mc)
                    it.setConfig(newPc, newMc)
                }
            }
        }
    }
    // endregion
}
