package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of decoded input.
 */
@Serializable
data class MetaImage(
  val kind: MetaImageType,
  val url: String,
  val aspectRatio: ImageAspectRatio? = null,
  /**
   * Source of the image, which is either provided by a third party
   * or produced by the publisher themself.
   * Only PROPER IMAGE SOURCE NAMES are to be used,
   * like "MEDIAN", "VG Bild-Kunst" etc.
   */
  val imageSourceName: String? = null,
  /**
   * Certain META images, like [MetaImageType.PREVIEW] images
   * can have a title, assigned by the publisher.
   */
  val title: String? = null,
  /**
   * The [alt] attribute of images is similar to the [title] attribute.
   */
  val alt: String? = null,
  val colorScheme: ColorScheme? = null,
  val mimeType: String? = null,
) {
  init {
    // Whitespace-only URLs fail too. Since init runs while decoding, such input throws
    // IllegalArgumentException.
    require(url.isNotBlank()) { "MetaImage.url must not be empty" }
  }
}
