/*
 * Checks the sounds that a running timer and the sound preview make. Each timer test starts a run
 * through the bridge and hands the started intent to TimerService with deliver(). It then steps
 * whole seconds on the main looper and inspects the MediaPlayers that were created and the alarm
 * stream volume. The preview tests only call toggleSoundTest, with no deliver(), and read the
 * JavaScript sent back to the page.
 */
package cc.welvavex.smarttimer

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sound jobs: alerts that TimerService's broadcasts make MainActivity play, and the preview. */
@RunWith(RobolectricTestRunner::class)
class AlertTest {
    private val app = RunningApp()
    private val audio = app.activity.getSystemService(AudioManager::class.java)!!

    init {
        // Alarm volume starts at 1 so that a raise to the maximum can be seen, and so the
        // saved-sound test can show it left unchanged.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
    }

    @Test
    fun intervalAlertLoopsTheDefaultSoundForItsSecondsAtFullVolume() {
        // The alert starts at 60 s and lasts 4 s: it is still playing 3 s after it starts and has
        // stopped after 4.
        app.bridge.startNativeTimer(0, "1", false, 4, false, false, true)
        app.deliver()
        app.seconds(60)
        val alert = app.playersOf(RunningApp.sound("alarm_clock")).single()
        assertTrue(app.playing(alert))
        assertTrue(alert.isLooping)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        app.seconds(3)
        assertTrue(app.playing(alert))
        app.seconds(1)
        assertFalse(app.playing(alert))
        assertTrue(app.playersOf(RunningApp.NOTIFICATION_SOUND).isEmpty())
    }

    @Test
    fun preAlertPlaysTheNotificationSoundFifteenSecondsBeforeEachIntervalEnds() {
        // Pre-alert on with a one-minute interval: 60 − 15 puts the first notification sound at 45
        // s, none at 44, and a second at 105 s.
        app.bridge.startNativeTimer(0, "1", false, 3, true, false, false)
        app.deliver()
        app.seconds(44)
        assertTrue(app.playersOf(RunningApp.NOTIFICATION_SOUND).isEmpty())
        app.seconds(1)
        assertTrue(app.playing(app.playersOf(RunningApp.NOTIFICATION_SOUND).single()))
        app.seconds(60)
        assertEquals(2, app.playersOf(RunningApp.NOTIFICATION_SOUND).size)
    }

    @Test
    fun savedSoundIsUsedByAlertsAndTheNextPageLoad() {
        app.bridge.saveSelectedSound("siren")
        app.bridge.startNativeTimer(0, "1", false, 3, false, false, false)
        app.deliver()
        app.seconds(60)
        assertTrue(app.playing(app.playersOf(RunningApp.sound("siren")).single()))
        assertTrue(app.playersOf(RunningApp.sound("alarm_clock")).isEmpty())
        // With the last start flag false, the alarm volume stays at the 1 set in init.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        val page = shadowOf(app.webView)
        page.webViewClient.onPageFinished(app.webView, page.lastLoadedUrl)
        assertEquals("javascript:setSavedSoundInUI('siren');", app.js)
    }

    @Test
    fun previewPlaysForThreeSecondsOrUntilTheSecondToggle() {
        app.bridge.toggleSoundTest("alarm_siren")
        val preview = app.playersOf(RunningApp.sound("alarm_siren")).single()
        assertTrue(app.playing(preview))
        assertEquals("javascript:setTestButtonState(true);", app.js)
        app.seconds(3)
        assertFalse(app.playing(preview))
        assertEquals("javascript:setTestButtonState(false);", app.js)

        app.bridge.toggleSoundTest("warning_alarm")
        // A second toggle of the same sound stops it at once, and single() shows that no second
        // player was made for it.
        app.bridge.toggleSoundTest("warning_alarm")
        assertFalse(app.playing(app.playersOf(RunningApp.sound("warning_alarm")).single()))
        assertEquals("javascript:setTestButtonState(false);", app.js)
    }

    @Test
    fun previewOfAnUnknownSoundDoesNothing() {
        // A name with no raw resource creates no player and sends no JavaScript to the page.
        app.bridge.toggleSoundTest("no_such_sound")
        assertTrue(app.players.isEmpty())
        assertNull(app.js)
    }
}
