/*
 * Extensions for the media player. Two on AudioManager turn a 0–100 percentage into a STREAM_MUSIC
 * volume index and back. Two on AudioDeviceInfo decide from the device type how the player reacts
 * when an output appears or disappears. The volume pair reads the same minimum (0 before Android
 * P) and maximum, so the round trip loses only the truncation: writing 50 on a 0..25 stream sets
 * 12, which reads back as 48. Each device property covers every type: listed types have a fixed
 * answer, and unknown types are logged and get a default.
 */
package de.briritra.ardplayer.lib.utils

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import de.briritra.ardplayer.lib.Log

/**
 * target is a percentage mapped linearly onto the stream range and truncated. Example: min 0, max
 * 15, target 50 gives 15*50/100 = 7.5, so the volume is set to 7.
 */
fun AudioManager?.setMediaVolume(target: Float) {
    // A null service is only logged: the volume stays unchanged and nothing is thrown, so callers
    // need no null check of their own.
    if (this == null) {
        Log.e("[Utils]", "cannot set volume on null AudioManager")
        return
    }

    // getStreamMinVolume exists only from P on; earlier versions assume 0.
    val streamMin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
    val streamMax = getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    // The scaling runs in Float and truncates once with toInt, which rounds toward zero. Target is
    // not clamped: on a 0..15 stream, 120 gives 18 and -10 gives -1, and these values reach
    // setStreamVolume as computed.
    val desired = streamMin + ((streamMax - streamMin) * target / 100).toInt()

    // setStreamVolume may throw. Every exception is logged and swallowed, so the caller never sees
    // it.
    try {
        // Flags 0 means no volume UI and no sound are shown.
        setStreamVolume(AudioManager.STREAM_MUSIC, desired, 0)
    } catch (e: Exception) {
        Log.e("[Utils]", "could not set volume", e)
    }
}

/**
 * Inverse of setMediaVolume, returning a percentage. Example: current 7, min 0, max 15 gives about
 * 46.7. A null AudioManager reports 100.
 */
val AudioManager?.currentMediaVolume: Float
    get() {
        // This starting value is what a null receiver returns, because run is skipped then.
        var currentVolume = 100f
        this?.run {
            val streamMin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
            val streamMax = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val streamCurrent = getStreamVolume(AudioManager.STREAM_MUSIC)

            // Subtracting the minimum first keeps the scale relative: on Android P or later with
            // min 1 and max 15, a current index of 1 reports 0 and 15 reports 100.
            currentVolume = 100f * ((streamCurrent - streamMin).toFloat() / (streamMax - streamMin))
        }
        return currentVolume
    }

/**
 * says if a change to the given AudioDevice should trigger the application to release playback resources and prepare for resuming - for example on connecting or disconnecting output devices
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
val AudioDeviceInfo.changeRequiresPlayerReset: Boolean
    get() = when (this.type) {
        // Device types that never need a player reset.
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_FM,
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_FM_TUNER,
        AudioDeviceInfo.TYPE_TV_TUNER,
        AudioDeviceInfo.TYPE_TELEPHONY,
        AudioDeviceInfo.TYPE_AUX_LINE,
        AudioDeviceInfo.TYPE_IP,
        AudioDeviceInfo.TYPE_BUS,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST,
        -> false

        // Device types whose connection or disconnection requires releasing and re-preparing the
        // player.
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_DOCK,
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
        AudioDeviceInfo.TYPE_HDMI_EARC,
        AudioDeviceInfo.TYPE_DOCK_ANALOG,
        -> true

        else -> {
            // Unlisted types default to no reset; the type is logged so it can be added to the
            // lists.
            Log.w("[AudioDevice]", "deemed unimportant to resource allocation by default - type: $type id: $id product: $productName")
            // Read this together with removeRequiresPlaybackStop: unplugging wired headphones
            // gives no reset but a stop, an HDMI output gives both, and the built-in speaker gives
            // neither.
            false
        }
    }

/**
 * says if a removal of given AudioDevice should trigger the application to pause playback - for example on disconnecting devices that were actively playing back audio
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
val AudioDeviceInfo.removeRequiresPlaybackStop: Boolean
    get() = when (this.type) {
        // Removing any of these outputs stops playback.
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_DOCK,
        AudioDeviceInfo.TYPE_AUX_LINE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_HDMI_EARC,
        AudioDeviceInfo.TYPE_BLE_BROADCAST,
        AudioDeviceInfo.TYPE_DOCK_ANALOG,
        -> true

        // Built-in, tuner, telephony and bus devices never stop playback when removed.
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_FM,
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_FM_TUNER,
        AudioDeviceInfo.TYPE_TV_TUNER,
        AudioDeviceInfo.TYPE_TELEPHONY,
        AudioDeviceInfo.TYPE_IP,
        AudioDeviceInfo.TYPE_BUS,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
        -> false

        else -> {
            // Unlisted types default to stopping playback, the opposite of the default for
            // changeRequiresPlayerReset.
            Log.w("[AudioDevice]", "deemed important for pausing by default - type: $type id: $id product: $productName")
            // The getter runs on every read, so an unlisted type logs a warning each time the
            // property is queried, not once per device.
            true
        }
    }
