package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Model that holds the config parameters of the web player.
 */
@Serializable
data class WebConfig(
    /** Base url of the ardplayer */
    val baseUrl: String,
    /** Deprecated: Level of optimization for Apple HLS streams. */
    @Deprecated(
        message = "no longer supported by akamai, will be removed in future versions",
    )
    val hlsOptimizationLevel: HlsOptimizationLevel? = null,
    /** Applies a forced volume instead of the user setting */
    val forcedVolumePercent: Double? = null,
    /** Force-set autoplay */
    val isForcedAutoplay: Boolean? = null,
    /** Sends all postmessages to the website */
    val enablePostMessage: Boolean? = null,
    /** Toggle for maturity login property */
    val enableMaturityLogin: Boolean? = null,
    /** Dont show the poster image */
    val disablePosterImage: Boolean? = null,
    /** Dont show the poster title */
    val disablePosterTitle: Boolean? = null,
    /** Show the back button */
    val enableBackButton: Boolean? = null,
    /** Use the back button as close button */
    val showBackButtonAsClose: Boolean? = null,
    /** Allows the back button to be used inside fullscreen mode */
    val allowBackButtonInFullscreen: Boolean? = null,
    /** Don't show the title of the back button */
    val disableBackButtonTitle: Boolean? = null,
    /** Audio only mode remains active */
    val isAudioSticky: Boolean? = null,
    /** Show the favorite selector */
    val showFavoriteSelector: Boolean? = null,
    /** Force the video view */
    val isForcedVideoView: Boolean? = null,
)
