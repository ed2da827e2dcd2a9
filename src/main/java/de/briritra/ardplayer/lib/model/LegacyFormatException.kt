package de.briritra.ardplayer.lib.model

/**
 * Thrown when a media collection arrives in the old format (with "_mediaArray") that this lib no
 * longer reads. Unchecked, so Java callers need not catch it.
 */
class LegacyFormatException : RuntimeException("legacy media collection format (_mediaArray) is not supported")
