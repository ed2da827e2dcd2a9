/*
 * Defines one top-level compile-time string constant, TAG, in this package.
 */
package de.briritra.ardplayer.lib.utils

const val TAG = "[Utils]"
