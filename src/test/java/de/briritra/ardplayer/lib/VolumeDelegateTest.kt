/*
 * Checks that setting an audio volume delegate on a loaded player sends that delegate's current
 * volume to the page as a Player.EXTERNAL_VOLUME_UPDATE script.
 */
package de.briritra.ardplayer.lib

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = android.app.Application::class)
class VolumeDelegateTest {

    @Test
    fun aNewVolumeDelegateSendsItsVolumeToThePage() {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        page.load()
        val castVolume = object : ARDPlayerAudioVolumeDelegate {
            override val currentMediaVolume = 37f
            override fun setMediaVolume(volume: Float) {}
        }

        page.player.setVolumeDelegate(castVolume)
        PlayerPage.idle()

        // The float 37f appears as 37.0 with muted false; the check searches every recorded
        // script, since other scripts may run after the update.
        assertTrue(PlayerPage.Scripts.evaluated.any { it.contains("type: 'Player.EXTERNAL_VOLUME_UPDATE', volume: 37.0, muted: false") })
    }
}
