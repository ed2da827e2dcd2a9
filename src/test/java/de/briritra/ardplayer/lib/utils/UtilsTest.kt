/*
 * Checks two extension helpers under Robolectric. isLazyInitialized on a property reference
 * reports whether a lazy delegate has run yet. setMediaVolume on AudioManager must not let a
 * SecurityException from setStreamVolume escape.
 */
package de.briritra.ardplayer.lib.utils

import android.app.Application
import android.media.AudioManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.doThrow
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilsTest {
    private val session by lazy { "created" }
    private val plain = "plain"

    @Test
    fun isLazyInitializedReadsTheDelegate() {
        // Nothing has read session yet, so its delegate has not run. Reading it on the next line
        // flips the result, so these three steps must keep this order.
        assertFalse(this::session.isLazyInitialized())
        session
        assertTrue(this::session.isLazyInitialized())
        // a property without lazy delegate counts as initialized
        assertTrue(this::plain.isLazyInitialized())
    }

    @Test
    fun setMediaVolumeSwallowsTheRefusedVolumeChange() {
        val audioManager = mock(AudioManager::class.java)
        // Without this stub the mock returns 0, Mockito's default for int, as the maximum volume.
        `when`(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).thenReturn(15)
        // e.g. under Do-Not-Disturb the platform refuses the change with a SecurityException
        doThrow(SecurityException("not allowed")).`when`(audioManager).setStreamVolume(anyInt(), anyInt(), anyInt())

        // There is no assertion: the test fails only if the stubbed SecurityException escapes this
        // call.
        audioManager.setMediaVolume(50f)
    }
}
