/*
 * Checks what launching the package's launch activity does, with and without Do-Not-Disturb policy
 * access. With access, the page loads into a WebView with JavaScript and DOM storage on and
 * AndroidBridge registered. Once loading finishes, the saved sound is pushed to the page. Without
 * access, a dialog opens whose positive button leads to the policy-access settings.
 */
package cc.welvavex.smarttimer

import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: the app launched as the launcher does. The README's start command runs this class. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchLoadsPageWithBridgeAndSendsSavedSound() {
        val app = RunningApp(policyAccess = true)
        val page = shadowOf(app.webView)
        assertEquals("https://smarttimer.example/timer/", page.lastLoadedUrl)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        assertTrue(page.getJavascriptInterface("AndroidBridge") is AndroidBridge)

        // onPageFinished is called by hand because no page really loads; a fresh app sends
        // alarm_clock as the saved sound.
        page.webViewClient.onPageFinished(app.webView, page.lastLoadedUrl)
        assertEquals("javascript:setSavedSoundInUI('alarm_clock');", app.js)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withoutDoNotDisturbAccessDialogOpensPolicySettings() {
        val app = RunningApp(policyAccess = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Άκυρο", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // seconds(0) runs the tasks queued on the main looper so that the activity the click
        // started is recorded.
        app.seconds(0)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }
}
