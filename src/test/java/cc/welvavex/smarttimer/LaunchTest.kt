package cc.welvavex.smarttimer

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: the app launched as the launcher does. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchLoadsPageWithBridgeAndSendsSavedSound() {
        setPolicyAccess(true)
        val activity = launch()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertEquals("https://smarttimer.example/timer/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") is AndroidBridge)

        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        assertEquals("javascript:setSavedSoundInUI('alarm_clock');", shadow.lastEvaluatedJavascript)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withoutDoNotDisturbAccessDialogOpensPolicySettings() {
        setPolicyAccess(false)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Άκυρο", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    companion object {
        fun setPolicyAccess(granted: Boolean) {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(granted)
        }

        /** Starts the activity that the package's launch intent names, as the launcher would. */
        @Suppress("UNCHECKED_CAST")
        fun launch(): MainActivity {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            assertNotNull(intent)
            val type = Class.forName(intent!!.component!!.className) as Class<out Activity>
            return Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        }

        fun webViewOf(activity: Activity): WebView =
            activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }
}
