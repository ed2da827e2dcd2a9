package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * One stream of a media collection, e.g. the main video or a sign-language version.
 *
 * @param kind see `StreamKind`
 * @param kindName label of the stream for the user
 * @param isDefault whether this stream is chosen when the user has no preference
 * @param videoLanguageCode language of the video, e.g. for sign language
 * @param media the formats (manifests, files) this stream is offered in
 */
@Serializable
data class Stream(
    val kind: StreamKind,
    val kindName: String? = null,
    val isDefault: Boolean? = null,
    val videoLanguageCode: String? = null,
    val media: List<StreamMedia>,
)
