package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.ContentEvent

/**
 * Every member has a default, so clients override only what they handle. Unhandled selection
 * callbacks only log an error.
 */
interface ARDPlayerContentCallbackHandler {
    /** 
     * Callback for recommendations (clicked)
     */
    fun onRecommendationSelected(index: Int, id: String, byTimer: Boolean, recommendationPayload: String) {
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onRecommendationSelected")
    }

    /**
     * Callback for variant option selected.
     */
    fun onVariantSelected(id: String, title: String, payload: String?) {
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onVariantSelected")
    }

    /**
     * Callback for multi views stream (view) selected.
     */
    fun onMultiStreamSelected(id: String, title: String, image: String, startTime: String, endTime: String?) {
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onMultiStreamSelected")
    }

    /**
     * Callback for content event action
     */
    fun onContentEventAction(id: ContentEvent.MediaId, action: ContentEvent.Action) {
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onContentEventAction")
    }

    /**
     * Callback for share player action
     *
     * @param link Link to share
     * @param title Share link title
     * @param subject Share action subject
     * @param body Share action body text
     * @param previewImg Picture url to be previewed for sharing
     *
     * @return true if sharing was handled, false by default
     */
    fun onShare(link: String, title: String, subject: String, body: String, previewImg: String): Boolean {
        // False means the client did not handle sharing.
        return false
    }

}
