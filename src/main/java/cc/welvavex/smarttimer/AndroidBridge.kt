/*
 * Exposes methods that the web page's JavaScript calls to control a native timer service and its
 * sound settings. Each timer method builds an Intent for TimerService carrying only an action
 * string (START, STOP, PAUSE or RESUME), plus settings for START, and hands it to startService, so
 * the service holds the running timer state. The chosen sound is kept in the SmartTimerPrefs
 * shared preferences under one key, which MainActivity reads when an alert plays. The preview call
 * is passed to the UI thread because JavaScript interface calls arrive on a WebView background
 * thread.
 */
package cc.welvavex.smarttimer

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.core.content.edit

class AndroidBridge(private val context: Context, private val activity: MainActivity) {

    @JavascriptInterface
    fun startNativeTimer(totalMinutes: Int, intervalStr: String, useSequence: Boolean, durationSeconds: Int, preAlert: Boolean, shakeToStop: Boolean, volumeOverride: Boolean) {
        val sharedPref = activity.getSharedPreferences("SmartTimerPrefs", Context.MODE_PRIVATE)
        // A default sound is stored only when no key exists yet, so a choice saved earlier through
        // saveSelectedSound is not overwritten. MainActivity falls back to the same default name
        // when it reads the key.
        if (!sharedPref.contains("selected_app_sound")) {
            sharedPref.edit().putString("selected_app_sound", "alarm_clock").apply()
        }

        val intent = Intent(activity, TimerService::class.java).apply {
            action = "START"
            putExtra("TOTAL_MINUTES", totalMinutes)
            putExtra("INTERVAL_STR", intervalStr)
            putExtra("USE_SEQUENCE", useSequence)
            putExtra("DURATION_SECONDS", durationSeconds)
            putExtra("PRE_ALERT", preAlert)
            putExtra("SHAKE_TO_STOP", shakeToStop)
            putExtra("VOLUME_OVERRIDE", volumeOverride)
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun stopNativeTimer() {
        val intent = Intent(activity, TimerService::class.java).apply {
            action = "STOP"
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun pauseNativeTimer() {
        val intent = Intent(activity, TimerService::class.java).apply {
            action = "PAUSE"
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun resumeNativeTimer() {
        val intent = Intent(activity, TimerService::class.java).apply {
            action = "RESUME"
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun saveSelectedSound(soundName: String) {
        val sharedPref = activity.getSharedPreferences("SmartTimerPrefs", Context.MODE_PRIVATE)
        sharedPref.edit {
            putString("selected_app_sound", soundName)
        }
    }

    // Ενεργοποίηση/Απενεργοποίηση (Toggle) της προεπισκόπησης απευθείας από το JS κουμπί
    @JavascriptInterface
    fun toggleSoundTest(soundName: String) {
        activity.runOnUiThread {
            activity.toggleSoundPreview(soundName)
        }
    }
}
