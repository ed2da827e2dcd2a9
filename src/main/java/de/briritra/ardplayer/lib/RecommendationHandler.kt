/*
 * A host hook for recommendations; it is told whether the user asked for them or the clip ended,
 * and whether a timer applies.
 */
package de.briritra.ardplayer.lib

enum class NativeRecommendationReason {
    USER_INTERACTION,
    CLIP_ENDED
}

/**
 * Shows the host's own recommendations UI when the page asks for it.
 */
interface RecommendationHandler {
    fun showRecommendations(reason: NativeRecommendationReason, useTimer: Boolean)
}
