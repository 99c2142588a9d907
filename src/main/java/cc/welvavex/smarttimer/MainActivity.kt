/*
 * Hosts the timer web page in a WebView and plays the native sounds that the page and the timer
 * service request. JavaScript reaches native code through AndroidBridge. The service replies
 * through broadcasts, and timerReceiver turns these into JavaScript calls (tick display, finish)
 * or into sound playback. The short preview and the looping alert each have their own MediaPlayer
 * field and main-thread Handler, and a pending stop is cleared before a new sound starts. Sounds
 * are raw resources looked up by name and played with alarm usage, sometimes after the alarm
 * stream is raised to its maximum.
 */
package cc.welvavex.smarttimer

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var alertPlayer: MediaPlayer? = null
    private var previewPlayer: MediaPlayer? = null

    private val previewHandler = Handler(Looper.getMainLooper())
    private val alertHandler = Handler(Looper.getMainLooper())

    /**
     * Dispatches on the ACTION_TYPE extra, and a broadcast without that extra is ignored. Missing
     * extras fall back to 0 seconds, a 7-second alert and volume override on.
     */
    private val timerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "cc.welvavex.smarttimer.TIMER_UPDATE") {
                val actionType = intent.getStringExtra("ACTION_TYPE") ?: return
                when (actionType) {
                    "TICK" -> {
                        val secs = intent.getIntExtra("SECONDS", 0)
                        webView.evaluateJavascript("javascript:updateTimerDisplay($secs);", null)
                    }
                    "TIMER_FINISHED" -> {
                        webView.evaluateJavascript("javascript:onNativeTimerFinished();", null)
                    }
                    "PLAY_PRE_ALERT" -> {
                        val override = intent.getBooleanExtra("VOLUME_OVERRIDE", true)
                        playPreAlertBeeps(override)
                    }
                    "PLAY_ALERT" -> {
                        val duration = intent.getIntExtra("DURATION_SECONDS", 7)
                        val override = intent.getBooleanExtra("VOLUME_OVERRIDE", true)
                        val sharedPref = getSharedPreferences("SmartTimerPrefs", Context.MODE_PRIVATE)
                        // The preference is read again for every alert, so a sound picked through
                        // saveSelectedSound applies to the next alert without restarting the
                        // service. The elvis operator keeps the value non-null.
                        val savedSound = sharedPref.getString("selected_app_sound", "alarm_clock") ?: "alarm_clock"
                        playIntervalSound(savedSound, duration, override)
                    }
                }
            }
        }
    }

    /**
     * The dialog shows only while Do Not Disturb policy access is not granted, and it cannot be
     * dismissed by tapping outside. The positive button opens the system access screen in a new
     * task, and any failure to start that screen is only printed.
     */
    private fun checkNotificationPolicyPermission() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            AlertDialog.Builder(this)
                .setTitle("Απαιτείται Άδεια Συστήματος")
                .setMessage("Για να μπορεί το SmartTimer να παρακάμπτει την αθόρυβη λειτουργία και να ακούγεται πάντα η ειδοποίηση, πρέπει να ενεργοποιήσετε την πρόσβαση στο \"Μην ενοχλείτε\" στην οθόνη που θα ανοίξει.")
                .setPositiveButton("Ρυθμίσεις") { _, _ ->
                    try {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) { e.printStackTrace() }
                }
                .setNegativeButton("Άκυρο") { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .show()
        }
    }

    // ΗΧΗΤΙΚΗ ΠΡΟΕΠΙΣΚΟΠΗΣΗ (Toggle: Έναρξη/Διακοπή)
    fun toggleSoundPreview(soundName: String) {
        // The pending auto-stop is cleared first so that an earlier three-second callback cannot
        // stop the new preview or reset the button. If a preview is playing, the call works as a
        // stop and tells the page the button is off.
        previewHandler.removeCallbacksAndMessages(null)
        if (previewPlayer?.isPlaying == true) {
            stopPreview()
            webView.evaluateJavascript("javascript:setTestButtonState(false);", null)
            return
        }

        try {
            stopPreview()
            // getIdentifier returns 0 when no raw resource has that name. In that case nothing
            // plays and the page's button state is left unchanged.
            val resId = resources.getIdentifier(soundName, "raw", packageName)
            if (resId != 0) {
                previewPlayer = MediaPlayer.create(
                    applicationContext, resId,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build(),
                    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
                ).apply {
                    start()
                }
                // Ενημέρωση του κουμπιού στο HTML
                webView.evaluateJavascript("javascript:setTestButtonState(true);", null)

                // Αυτόματος τερματισμός μετά από 3 δευτερόλεπτα
                previewHandler.postDelayed({
                    stopPreview()
                    webView.evaluateJavascript("javascript:setTestButtonState(false);", null)
                }, 3000L)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Releasing the player and setting the field to null lets the next toggle create a fresh
     * player, and later isPlaying checks then read as not playing.
     */
    private fun stopPreview() {
        try {
            if (previewPlayer?.isPlaying == true) previewPlayer?.stop()
            previewPlayer?.release()
            previewPlayer = null
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Replaces any alert already playing: the pending stop is cleared and the old player released
     * before the new one starts. The sound loops until the delayed stopAlert runs. For example,
     * durationSeconds 7 posts a stop after 7000 ms. When no resource matches, nothing plays, but
     * the volume may already have been raised.
     */
    fun playIntervalSound(soundName: String, durationSeconds: Int, overrideVolume: Boolean) {
        alertHandler.removeCallbacksAndMessages(null)
        stopAlert()
        if (overrideVolume) maximizeAlarmVolume()

        try {
            val resId = resources.getIdentifier(soundName, "raw", packageName)
            if (resId != 0) {
                alertPlayer = MediaPlayer.create(applicationContext, resId, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build(),
                    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()).apply {
                    isLooping = true
                    start()
                }
                alertHandler.postDelayed({ stopAlert() }, durationSeconds * 1000L)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Plays the system default notification sound once, with alarm usage, on a local player that
     * is never stored in a field. Because of this, stopAlert and onDestroy do not stop it, and the
     * player releases itself when playback completes.
     */
    fun playPreAlertBeeps(overrideVolume: Boolean) {
        if (overrideVolume) maximizeAlarmVolume()
        try {
            val mediaPlayer = MediaPlayer.create(applicationContext, Settings.System.DEFAULT_NOTIFICATION_URI, null, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build(),
                (getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId())
            mediaPlayer?.start()
            mediaPlayer?.setOnCompletionListener { it.release() }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun stopAlert() {
        try {
            if (alertPlayer?.isPlaying == true) alertPlayer?.stop()
            alertPlayer?.release()
            alertPlayer = null
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Sets the alarm stream to its maximum level with no flags, so no volume panel appears. The
     * user's earlier level is not restored anywhere in this class.
     */
    private fun maximizeAlarmVolume() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0)
        } catch (e: Exception) { e.printStackTrace() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        // AndroidBridge receives this activity so that its toggleSoundTest call can reach
        // toggleSoundPreview on the UI thread.
        webView.addJavascriptInterface(AndroidBridge(applicationContext, this), "AndroidBridge")
        webView.webViewClient = object : WebViewClient() {
            // After each page load, the stored sound name is pushed into the page so the selector
            // shows the saved choice. Before anything is saved, this is the default alarm_clock.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val sharedPref = getSharedPreferences("SmartTimerPrefs", Context.MODE_PRIVATE)
                val savedSound = sharedPref.getString("selected_app_sound", "alarm_clock")
                webView.evaluateJavascript("javascript:setSavedSoundInUI('$savedSound');", null)
            }
        }
        webView.loadUrl("https://smarttimer.example/timer/")
        // The permission check runs after the page load starts, so the dialog can appear over the
        // page.
        checkNotificationPolicyPermission()

        // Εγγραφή του Receiver ανάλογα με την έκδοση Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering this
            // action to the receiver.
            registerReceiver(timerReceiver, IntentFilter("cc.welvavex.smarttimer.TIMER_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(timerReceiver, IntentFilter("cc.welvavex.smarttimer.TIMER_UPDATE"))
        }
    }

    /**
     * Unregistering is wrapped because it throws if the receiver is not registered. Both players
     * are released and both handlers cleared, so no delayed stop or page update runs after the
     * activity is gone.
     */
    override fun onDestroy() {
        try { unregisterReceiver(timerReceiver) } catch (e: Exception) { e.printStackTrace() }
        stopPreview()
        stopAlert()
        previewHandler.removeCallbacksAndMessages(null)
        alertHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
