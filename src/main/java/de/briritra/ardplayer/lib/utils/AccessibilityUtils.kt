/*
 * Tracks whether any accessibility service in AccessibilityServiceWhitelist is enabled, and pushes
 * each change of that flag to the registered callbacks. The first observeAccessibilityState call
 * captures the application context and AccessibilityManager and runs checkState. Later calls only
 * hand the cached flag to the new callback. A single system listener reruns checkState on every
 * change: the services-state listener from API 33 on, otherwise the accessibility-state listener.
 * Once the callback list is empty, cleanupIfNeeded unregisters that listener and clears the
 * manager and context, so the next observer starts from scratch.
 */
package de.briritra.ardplayer.lib.utils

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import de.briritra.ardplayer.lib.Log

internal object AccessibilityUtils {
    fun interface AccessibilityStateCallback {
        fun accessibilityStateChanged(isActive: Boolean)
    }

    // accessibility services whose activation is reported to the observers
    val AccessibilityServiceWhitelist = listOfNotNull(
        ComponentName.unflattenFromString("com.google.android.marvin.talkback/.TalkBackService"),
    ).toMutableList()

    private var accessibilityManager: AccessibilityManager? = null
    private var callbackList: List<AccessibilityStateCallback?> = emptyList()
    private var applicationContext: Context? = null

    private var accessibilityStateListener: AccessibilityManager.AccessibilityStateChangeListener? = null

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private var accessibilityServiceListener: AccessibilityManager.AccessibilityServicesStateChangeListener? =
        null

    /**
     * Callbacks run only when the value actually changes, synchronously on whatever thread ran
     * checkState. Null entries are dropped first.
     */
    var whitelistedServiceActive = false
        private set(value) {
            if (value != field) {
                Log.v(TAG, "update state, active: $value")

                field = value
                callbackList = callbackList.filterNotNull()
                callbackList.forEach {
                    it?.accessibilityStateChanged(value)
                }
            }
        }

    fun observeAccessibilityState(withContext: Context, callback: AccessibilityStateCallback) {
        val safeCallback by weakReference(callback)
        callbackList = callbackList.filterNotNull() + safeCallback

        // A non-null manager means the state was already computed. On a first registration the
        // callback was appended before checkState, so it is called only if the flag flips from
        // false to true. If it stays false, it is not called.
        if (accessibilityManager != null) {
            callback.accessibilityStateChanged(whitelistedServiceActive)
        } else {
            applicationContext = withContext.applicationContext
            accessibilityManager = ContextCompat.getSystemService(applicationContext!!, AccessibilityManager::class.java)

            checkState()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The null check keeps one system listener shared by all observers, however many
            // register.
            if (accessibilityServiceListener == null) {
                val listener = AccessibilityManager.AccessibilityServicesStateChangeListener {
                    checkState()
                }
                accessibilityManager?.addAccessibilityServicesStateChangeListener(listener)
                accessibilityServiceListener = listener
            }
        } else {
            if (accessibilityStateListener == null) {
                val listener = AccessibilityManager.AccessibilityStateChangeListener {
                    checkState()
                }
                accessibilityManager?.addAccessibilityStateChangeListener(listener)
                accessibilityStateListener = listener
            }
        }
    }

    fun removeObserver(callback: AccessibilityStateCallback) {
        callbackList = callbackList - callback

        cleanupIfNeeded()
    }

    private fun cleanupIfNeeded() {
        callbackList = callbackList.filterNotNull()
        if (callbackList.isEmpty()) {
            Log.v(TAG, "no observers left - cleanup")

            // The state listener exists on every API level. The services listener type needs API
            // 33, hence the SDK guard.
            accessibilityStateListener?.let { accessibilityManager?.removeAccessibilityStateChangeListener(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accessibilityServiceListener?.let {
                    accessibilityManager?.removeAccessibilityServicesStateChangeListener(it)
                }
            }

            accessibilityManager = null
            accessibilityServiceListener = null
            accessibilityStateListener = null

            applicationContext = null
        }
    }

    /**
     * When accessibility is enabled, this splits the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES setting and compares each entry, parsed as a ComponentName,
     * with the whitelist. For "x/.A:com.google.android.marvin.talkback/.TalkBackService" the
     * second entry matches, so the flag is true. A missing setting yields false.
     */
    private fun checkState() {
        Log.v(TAG, "checkState")

        accessibilityManager?.run {
            whitelistedServiceActive = if (isEnabled) {
                applicationContext?.let {
                    Settings.Secure.getString(it.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                }?.splitToSequence(':')?.firstOrNull { serviceInfo ->
                    AccessibilityServiceWhitelist.any { whitelistedService ->
                        whitelistedService == ComponentName.unflattenFromString(serviceInfo)
                    }.also {
                        if (it) {
                            Log.v(TAG, "found active Service: $serviceInfo")
                        }
                    }
                } != null
            } else {
                false
            }
        }

        // Runs after every check, so a listener firing after the last observer left still releases
        // the manager.
        cleanupIfNeeded()
    }

    const val TAG = "A11Y"
}
