/*
 * Checks each timer control end to end: a bridge call, delivery of its intent to TimerService, and
 * then the JavaScript the page receives, the notification text and whether the service stopped
 * itself. start() fixes the remaining startNativeTimer arguments at 3 and false. The alerts these
 * tests count are alarm_clock players. Time moves only through seconds(), which idles the main
 * looper, so each assertion sees the state after a whole number of seconds.
 */
package cc.welvavex.smarttimer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The timer jobs, each from the page's bridge call through TimerService to what the user sees. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private val app = RunningApp()

    private fun start(minutes: Int, intervals: String = "5", sequence: Boolean = false) {
        app.bridge.startNativeTimer(minutes, intervals, sequence, 3, false, false, false)
        app.deliver()
    }

    @Test
    fun countdownTicksEachSecondAndFinishesAtZero() {
        start(1)
        assertTrue(shadowOf(app.service).lastForegroundNotification != null)
        app.seconds(1)
        assertEquals("javascript:updateTimerDisplay(59);", app.js)
        assertEquals("Αντίστροφη Μέτρηση: 00:00:59", app.notificationText())
        app.seconds(58)
        assertEquals("javascript:updateTimerDisplay(1);", app.js)
        app.seconds(1)
        // At 60 s the finish call replaces the tick, the alert plays, the notification is removed
        // and the service stops itself.
        assertEquals("javascript:onNativeTimerFinished();", app.js)
        assertTrue(app.playing(app.playersOf(RunningApp.sound("alarm_clock")).single()))
        assertNull(app.notification())
        assertTrue(shadowOf(app.service).isStoppedBySelf)
    }

    @Test
    fun zeroMinutesCountsUp() {
        start(0)
        app.seconds(3725)
        assertEquals("javascript:updateTimerDisplay(3725);", app.js)
        // 3725 s is 1 h 2 min 5 s, shown as 01:02:05 in the count-up notification.
        assertEquals("Ανοιχτή Ροή: 01:02:05", app.notificationText())
    }

    @Test
    fun pauseFreezesTheCountAndResumeGoesOn() {
        start(1)
        app.seconds(5)
        app.bridge.pauseNativeTimer()
        app.deliver()
        assertEquals("Παύση: 00:00:55", app.notificationText())
        app.seconds(10)
        // Ten paused seconds leave the display at 55, the value frozen when the pause came 5 s in.
        assertEquals("javascript:updateTimerDisplay(55);", app.js)
        app.bridge.resumeNativeTimer()
        app.deliver()
        app.seconds(3)
        assertEquals("javascript:updateTimerDisplay(52);", app.js)
        assertEquals("Αντίστροφη Μέτρηση: 00:00:52", app.notificationText())
    }

    @Test
    fun resumeInTheSameSecondKeepsOneTickPerSecond() {
        start(1)
        app.seconds(2)
        app.bridge.pauseNativeTimer()
        app.deliver()
        app.bridge.resumeNativeTimer()
        app.deliver()
        app.seconds(5)
        // Pause and resume come with no time between them. 58 − 5 = 53 means exactly one tick per
        // second after resuming, with none doubled or lost.
        assertEquals("javascript:updateTimerDisplay(53);", app.js)
    }

    @Test
    fun stopEndsTheRunAndRemovesTheNotification() {
        start(0)
        app.seconds(2)
        app.bridge.stopNativeTimer()
        app.deliver()
        assertNull(app.notification())
        assertTrue(shadowOf(app.service).isStoppedBySelf)
        app.seconds(5)
        // After the stop the page keeps the last tick, 2, through five more seconds.
        assertEquals("javascript:updateTimerDisplay(2);", app.js)
    }

    /** The seconds, up to 240, at which the interval alert started. */
    private fun alertSeconds(): List<Int> = (1..240).filter {
        // Each filter step advances the clock one second, so the kept values are the seconds at
        // which a new alarm_clock player appeared.
        val before = app.playersOf(RunningApp.sound("alarm_clock")).size
        app.seconds(1)
        app.playersOf(RunningApp.sound("alarm_clock")).size > before
    }

    @Test
    fun intervalsTakeTurnsWithTheSequence() {
        start(0, intervals = "1, 2", sequence = true)
        // With the sequence, intervals of 60 and 120 s alternate: 60, then 60 + 120 = 180, then
        // 180 + 60 = 240.
        assertEquals(listOf(60, 180, 240), alertSeconds())
    }

    @Test
    fun withoutTheSequenceTheFirstIntervalRepeats() {
        start(0, intervals = "1, 2", sequence = false)
        assertEquals(listOf(60, 120, 180, 240), alertSeconds())
    }

    @Test
    fun intervalTextWithNoValidNumberFallsBackToSixtySeconds() {
        // "abc" holds no number, so the interval falls back to 60 s: no alert at 59 s and one at
        // 60 s.
        start(0, intervals = "abc")
        app.seconds(59)
        assertTrue(app.playersOf(RunningApp.sound("alarm_clock")).isEmpty())
        app.seconds(1)
        assertEquals(1, app.playersOf(RunningApp.sound("alarm_clock")).size)
    }

    @Test
    fun tappingTheNotificationOpensMainActivity() {
        start(1)
        app.seconds(1)
        app.notification()!!.contentIntent.send()
        app.seconds(0)
        val opened = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // Opening the activity from the notification leaves the service running.
        assertFalse(shadowOf(app.service).isStoppedBySelf)
    }
}
