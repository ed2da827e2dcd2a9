/*
 * Embeds ExoPlayer through a PlayerView that is built lazily, and registers an "ExoPlayer" media
 * element factory that hands out the current JSExoplayerWrapper. Each new PlayerView destroys the
 * previous wrapper and binds a fresh one. Lifecycle, surface and destroy calls are forwarded to
 * that wrapper. Destruction runs in two steps: prepareDestroy in destroy, then destroy(false) in
 * finishDestroyCommunication.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.Surface

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

import de.briritra.ardplayer.lib.ARDPlayerMediaElementFactory
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.ArdPlayerEvent
import de.briritra.ardplayer.lib.ExoplayerInstanceConfig
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.utils.weakReference

@OptIn(UnstableApi::class)
@Suppress("unused")
open class ExoArdPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : AbstractArdPlayer<PlayerView>(context, attrs, defStyleAttr, defStyleRes), ExoplayerInstanceConfig {

    companion object {
        private const val TAG = "[Exo]"
    }

    /**
     * Cached view, reused until an error is shown or destroy clears it.
     */
    private var playerView: PlayerView? = null
    internal var exoJsWrapper: JSExoplayerWrapper? = null
    @Suppress("MemberVisibilityCanBePrivate")
    internal var currentVideoSurface by weakReference<Surface>()
        private set

    init {
        mediaElementFactories.put("ExoPlayer", ARDPlayerMediaElementFactory { _, _, _ ->
            Log.v(TAG,"'create' exoplayer media element")
            // The wrapper is read when the factory is called, so a null wrapper makes the factory
            // return null and skips onStart.
            val lastExo = exoJsWrapper
            // Posted to uiHandler, so activation runs later on that handler's thread, not inside
            // the factory call.
            uiHandler.post {
                mediaSession.activate()
            }
            lastExo?.onStart()
            return@ARDPlayerMediaElementFactory lastExo
        })
    }

    override fun createLocalPlaybackView(context: Context): PlayerView {
        // While an error is shown, the cached view is dropped so a fresh PlayerView and wrapper
        // are built.
        if (isShowingError) {
            playerView = null
        }
        return playerView ?: PlayerView(context).also {
            it.useController = false
            it.artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_OFF
            it.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            // The old wrapper is destroyed before it is replaced, so only the new wrapper stays
            // bound to a view.
            exoJsWrapper?.destroy(true)
            exoJsWrapper = JSExoplayerWrapper(this, it, Thread.currentThread(), ::dispatchVideoEvent)
            this.playerView = it
        }
    }

    override fun finishDestroyCommunication() {
        exoJsWrapper?.destroy(false)
        exoJsWrapper = null
    }

    override fun destroy(){
        Log.v(TAG,"destroy")
        foregroundService = null
        exoJsWrapper?.prepareDestroy()
        playerView = null
        super.destroy()
    }

    override fun handleJsPlayerEvent(event: ArdPlayerEvent) {
        //noop
    }

    override fun onStopImpl() {
        exoJsWrapper?.onStop()
    }

    override fun onStartImpl() {
        // Restarts the wrapper only when it is the active media element.
        if (currentMediaElement == exoJsWrapper){
            exoJsWrapper?.onStart()
        }
    }

    override fun setVideoSurface(surface: Surface?) {
        // A null surface takes the same path as clearVideoSurface.
        if (surface == null) clearVideoSurface()
        else{
            currentVideoSurface = surface
            exoJsWrapper?.updateSurfaceView()
        }
    }

    override fun clearVideoSurface() {
        currentVideoSurface = null
        exoJsWrapper?.updateSurfaceView()
    }

}
