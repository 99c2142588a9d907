/*
 * A foreground Android service that runs a one-second tick loop on a main-looper Handler, either
 * counting down from a total given in minutes or counting up with no end, and fires alert
 * broadcasts each time a repeating interval completes. Commands arrive as Intent actions in
 * onStartCommand, which routes them to start, pause, resume and stop routines that all read and
 * change the same private counters and flags. Each tick broadcasts the current seconds and
 * rewrites the ongoing notification. Bound clients get the service instance through LocalBinder.
 */
package cc.welvavex.smarttimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.Locale

class TimerService : Service() {

    private val binder = LocalBinder()
    /**
     * Because the Handler uses the main looper, every tick runs on the same thread as
     * onStartCommand, so the counters are only touched from that one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    private var isRunning = false
    private var isPaused = false
    /**
     * When true, secondsElapsed counts upward; otherwise secondsRemaining counts down from
     * totalSeconds.
     */
    private var isInfiniteMode = false
    
    private var totalSeconds = 0
    private var secondsElapsed = 0
    private var secondsRemaining = 0
    
    /**
     * Interval lengths in seconds, parsed from the comma list; when it is empty,
     * currentIntervalSeconds falls back to 60.
     */
    private var intervals: List<Int> = emptyList()
    private var currentIntervalIndex = 0
    private var currentIntervalSeconds = 0
    /**
     * Seconds since the last interval alert, reset to 0 each time an alert fires.
     */
    private var intervalSecondsCounter = 0
    private var useSequence = false
    
    /**
     * Only forwarded inside alert broadcasts; the service itself does not time anything with it.
     */
    private var durationSeconds = 3
    private var preAlert = false
    private var shakeToStop = false
    private var volumeOverride = false

    private val NOTIFICATION_ID = 101
    private val CHANNEL_ID = "SmartTimerServiceChannel"

    /**
     * Returned from onBind so a client in the same process can call the service object directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TimerService = this@TimerService
    }

    override fun onBind(intent: Intent?): IBinder = binder
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Missing extras fall back to defaults: 0 minutes means open-ended counting, and a missing
     * interval string becomes one-minute intervals. A null or unknown action does nothing, and
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                val totalMins = intent.getIntExtra("TOTAL_MINUTES", 0)
                val intervalStr = intent.getStringExtra("INTERVAL_STR") ?: "1"
                // These settings are stored before startTimerLogic checks isRunning, so a START
                // during an active run still replaces them for the ticks that follow.
                useSequence = intent.getBooleanExtra("USE_SEQUENCE", false)
                durationSeconds = intent.getIntExtra("DURATION_SECONDS", 3)
                preAlert = intent.getBooleanExtra("PRE_ALERT", false)
                shakeToStop = intent.getBooleanExtra("SHAKE_TO_STOP", false)
                volumeOverride = intent.getBooleanExtra("VOLUME_OVERRIDE", false) 
                
                startTimerLogic(totalMins, intervalStr)
            }
            "PAUSE" -> pauseTimerLogic()
            "RESUME" -> resumeTimerLogic()
            "STOP" -> stopTimerLogic()
        }
        return START_NOT_STICKY
    }

    private fun startTimerLogic(totalMins: Int, intervalStr: String) {
        // A second START while running is ignored, which keeps a single tick chain.
        if (isRunning) return
        isRunning = true
        isPaused = false
        
        intervals = parseIntervals(intervalStr)
        currentIntervalIndex = 0
        intervalSecondsCounter = 0
        // Example: "2,abc,3" gives [120, 180], so the first interval is 120 s.
        currentIntervalSeconds = if (intervals.isNotEmpty()) intervals[currentIntervalIndex] else 60 

        if (totalMins == 0) {
            isInfiniteMode = true
            secondsElapsed = 0
            totalSeconds = 0 
        } else {
            isInfiniteMode = false
            // Example: 5 minutes gives 300 seconds to count down.
            totalSeconds = totalMins * 60
            secondsRemaining = totalSeconds
        }

        // The service enters the foreground with its notification before the first tick, which is
        // posted one second later.
        startForeground(NOTIFICATION_ID, buildNotification("Χρονόμετρο σε εξέλιξη..."))
        handler.postDelayed(timerRunnable, 1000)
    }

    private fun pauseTimerLogic() {
        if (!isRunning || isPaused) return
        isPaused = true
        // Pausing only sets the flag. The next pending tick sees it and returns without reposting,
        // and the notification shows the frozen value.
        updateNotificationText(if(isInfiniteMode) secondsElapsed else secondsRemaining, "Παύση")
    }

    private fun resumeTimerLogic() {
        if (!isRunning || !isPaused) return
        isPaused = false
        // Clears any tick still queued, so a quick pause and resume cannot leave two chains
        // running.
        handler.removeCallbacks(timerRunnable)
        handler.postDelayed(timerRunnable, 1000)
    }

    private fun stopTimerLogic() {
        isRunning = false
        isPaused = false
        handler.removeCallbacks(timerRunnable)
        // Passing true also removes the notification.
        stopForeground(true)
        stopSelf() 
    }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // A paused tick returns here without posting itself again, so the loop ends. Resume
            // removes a tick that is still pending before it posts a fresh run, which keeps only
            // one chain of ticks alive.
            if (!isRunning || isPaused) return

            if (isInfiniteMode) {
                secondsElapsed++
                intervalSecondsCounter++
                
                // PRE-ALERT
                if (preAlert && intervalSecondsCounter == currentIntervalSeconds - 15) {
                    sendTimerBroadcast("PLAY_PRE_ALERT")
                }
                
                // END OF INTERVAL
                if (intervalSecondsCounter >= currentIntervalSeconds) {
                    sendTimerBroadcast("PLAY_ALERT")
                    intervalSecondsCounter = 0
                    
                    // Αλλάζει το δεύτερο ΜΟΝΟ όταν ειδοποιεί το πρώτο!
                    if (useSequence && intervals.size > 1) {
                        currentIntervalIndex = (currentIntervalIndex + 1) % intervals.size
                        currentIntervalSeconds = intervals[currentIntervalIndex]
                    }
                }
                updateWebUI(secondsElapsed)
                updateNotificationText(secondsElapsed, "Ανοιχτή Ροή")
                
            } else {
                secondsRemaining--
                intervalSecondsCounter++
                
                // PRE-ALERT
                if (preAlert && intervalSecondsCounter == currentIntervalSeconds - 15 && secondsRemaining > 0) {
                    sendTimerBroadcast("PLAY_PRE_ALERT")
                }
                
                // END OF INTERVAL
                if (intervalSecondsCounter >= currentIntervalSeconds && secondsRemaining > 0) {
                    sendTimerBroadcast("PLAY_ALERT")
                    intervalSecondsCounter = 0
                    
                    // Αλλάζει το δεύτερο ΜΟΝΟ όταν ειδοποιεί το πρώτο!
                    if (useSequence && intervals.size > 1) {
                        currentIntervalIndex = (currentIntervalIndex + 1) % intervals.size
                        currentIntervalSeconds = intervals[currentIntervalIndex]
                    }
                }
                updateWebUI(secondsRemaining)
                updateNotificationText(secondsRemaining, "Αντίστροφη Μέτρηση")

                // Returning here ends the loop without reposting, and stopTimerLogic tears down
                // the foreground state.
                if (secondsRemaining <= 0) {
                    sendTimerBroadcast("PLAY_ALERT")
                    sendTimerBroadcast("TIMER_FINISHED") 
                    stopTimerLogic()
                    return 
                }
            }
            
            // Each delay is measured from when this tick ran, so handler latency adds up over a
            // long run.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Splits on commas, trims each part and keeps only positive whole minutes, multiplied by 60.
     * Example: " 1, 0,x,2 " gives [60, 120].
     */
    private fun parseIntervals(input: String): List<Int> {
        val intervalSeconds = ArrayList<Int>()
        val split = input.split(",").map { it.trim() }
        for (part in split) {
            val m = part.toIntOrNull() ?: 0
            if (m > 0) intervalSeconds.add(m * 60)
        }
        return intervalSeconds
    }

    /**
     * Alerts and ticks share one action string and differ by ACTION_TYPE. Only alerts carry the
     * duration and the volume flag.
     */
    private fun sendTimerBroadcast(actionType: String) {
        val intent = Intent("cc.welvavex.smarttimer.TIMER_UPDATE")
        intent.putExtra("ACTION_TYPE", actionType)
        intent.putExtra("DURATION_SECONDS", durationSeconds)
        intent.putExtra("VOLUME_OVERRIDE", volumeOverride)
        sendBroadcast(intent)
    }

    private fun updateWebUI(seconds: Int) {
        val intent = Intent("cc.welvavex.smarttimer.TIMER_UPDATE")
        intent.putExtra("ACTION_TYPE", "TICK")
        intent.putExtra("SECONDS", seconds)
        sendBroadcast(intent)
    }

    /**
     * Example: 3725 seconds formats as 01:02:05.
     */
    private fun updateNotificationText(seconds: Int, stateLabel: String) {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        val timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
        
        val notification = buildNotification("$stateLabel: $timeStr")
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Tapping the notification opens MainActivity. setOnlyAlertOnce stops the per-second updates
     * from alerting again.
     */
    private fun buildNotification(contentText: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SmartTimer")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this. Low importance
     * with no sound or vibration keeps the ongoing notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(CHANNEL_ID, "SmartTimer Active Run", NotificationManager.IMPORTANCE_LOW)
            serviceChannel.description = "Εμφανίζει τον τρέχοντα χρόνο ειδοποιήσεων"
            serviceChannel.setSound(null, null)
            serviceChannel.enableVibration(false)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
