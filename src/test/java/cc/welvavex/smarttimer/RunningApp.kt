package cc.welvavex.smarttimer

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The app as the tests drive it: MainActivity launched as the launcher does, the page's calls made
 * on the bridge it registered, and each service intent that the bridge starts handed to
 * TimerService as the system would. The device's part: Do-Not-Disturb access and the media info
 * of the sounds, which Robolectric cannot decode.
 */
class RunningApp(policyAccess: Boolean = true) {
    val players = mutableListOf<MediaPlayer>()

    /**
     * This runs before launch below, because initializers run in declaration order and the
     * activity checks Do-Not-Disturb access while it is set up.
     */
    init {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(policyAccess)
        // A 600,000 ms length is longer than any alert, so no player stops by reaching its end.
        // The 0 is the preparation delay.
        for (name in SOUNDS) ShadowMediaPlayer.addMediaInfo(sound(name), MediaInfo(600_000, 0))
        ShadowMediaPlayer.addMediaInfo(NOTIFICATION_SOUND, MediaInfo(600_000, 0))
        // Records every player the app makes, in creation order, which playersOf relies on.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    val activity = launch()
    val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge
    var service: TimerService? = null

    /** The last JavaScript that the app sent to the page. */
    val js: String? get() = shadowOf(webView).lastEvaluatedJavascript

    /** Hands the intent that the last bridge call started to TimerService. */
    fun deliver() {
        val intent = shadowOf(activity).nextStartedService
        assertNotNull(intent)
        // The service is built and created once, then reused, so later intents reach the running
        // instance as the system would deliver them.
        val running = service ?: Robolectric.buildService(TimerService::class.java, intent).create().get()
        service = running
        running.onStartCommand(intent, 0, 1)
        // Runs what the start posted without moving the clock.
        seconds(0)
    }

    /**
     * Moves the main looper's clock, and tasks due within the span run in time order.
     */
    fun seconds(count: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count))

    fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(101)

    fun notificationText(): String? = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** The players that were made for a sound, oldest first. */
    fun playersOf(source: DataSource) = players.filter { shadowOf(it).dataSource == source }

    fun playing(player: MediaPlayer) = shadowOf(player).state == ShadowMediaPlayer.State.STARTED

    companion object {
        val SOUNDS = listOf("alarm_clock", "alarm_siren", "bedside_clock_alarm", "emergency_alarm", "generic_alarm",
            "loud_buzzer", "random_alarm", "security_alarm", "siren", "warning_alarm")
        val NOTIFICATION_SOUND: DataSource = DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString())

        fun sound(name: String): DataSource {
            val context = RuntimeEnvironment.getApplication()
            // An unknown name gives id 0 here.
            val id = context.resources.getIdentifier(name, "raw", context.packageName)
            return DataSource.toDataSource("android.resource://${context.packageName}/$id")
        }

        /** Starts the activity that the package's launch intent names. */
        @Suppress("UNCHECKED_CAST")
        fun launch(): MainActivity {
            val context: Context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            assertNotNull(intent)
            // The class comes from the launch intent, so the test follows the manifest's launcher
            // entry. The cast fails if that is not MainActivity.
            val type = Class.forName(intent!!.component!!.className) as Class<out Activity>
            return Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        }
    }
}
