/*
 * A single-method factory, so Java or Kotlin lambdas can supply a fresh tracker delegate for each
 * page.
 */
package de.briritra.ardplayer.lib.jsinterface

/**
 * Creates a tracker delegate for a player page; called each time the page has loaded.
 */
fun interface ARDPlayerTrackerDelegateFactory<T> {
    fun create(): T
}
