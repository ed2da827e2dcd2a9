/*
 * Declares a member-less singleton object that is unequal to any other value, null included.
 */
package de.briritra.ardplayer.lib.utils

object UNINITIALIZED_VALUE
