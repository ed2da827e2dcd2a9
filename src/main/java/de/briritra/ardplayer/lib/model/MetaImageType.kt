package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded values are the SerialName strings, not the constant names.
 */
@Serializable
enum class MetaImageType {
  @SerialName("preview")
  PREVIEW,

  @SerialName("audio")
  AUDIO,

  @SerialName("publisherLogo")
  PUBLISHER_LOGO,

  /**
   * Image for playables that exceed the viewer's maturity rating.
   */
  @SerialName("maturityContentBlocked")
  MATURITY_BLOCKED;
}
