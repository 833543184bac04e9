/*
 * Checks the settings screen of the profile section. The two agreement rows each open the web page
 * screen with its title and URL path. The web screen falls back to a default title when given a
 * blank one. The logout row shows only for a logged-in user and clears the saved login only after
 * the positive dialog button. Robolectric does not follow started intents, so each test builds the
 * next activity itself from the intent the shadow recorded.
 */
package com.example.androidemptyproject

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {

    /**
     * Each call builds a new activity through setup, which reads the saved login at that moment,
     * so any login must be saved before calling it.
     */
    private fun settings() = Robolectric.buildActivity(MineSettingsActivity::class.java).setup().get()

    @Test
    fun agreementRowsOpenWebPages() {
        val s = settings()
        // No user is saved in this test, so both the logout row and its divider are gone.
        assertEquals(View.GONE, s.findViewById<View>(R.id.row_logout).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.divider_logout).visibility)
        for ((row, title, path) in listOf(
            Triple(R.id.row_privacy, "隐私政策", "/privacy"),
            Triple(R.id.row_agreement, "用户协议", "/user"),
        )) {
            s.findViewById<View>(row).performClick()
            // The intent recorded from the row click is replayed into a new WebViewActivity,
            // because Robolectric does not launch it.
            val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
            assertEquals(title, web.findViewById<TextView>(R.id.tv_title).text.toString())
            // Only the path end is checked, so the base URL of the page is left open.
            assertTrue(shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith(path))
            web.findViewById<View>(R.id.btn_back).performClick()
            assertTrue(web.isFinishing)
        }
    }

    @Test
    fun webPageWithoutTitleUsesDefault() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", "https://example.org/a").putExtra("title", " ")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(web.getString(R.string.webview_default_title), web.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://example.org/a", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun logoutAfterConfirmingClearsUser() {
        UserPrefs.saveLogin("tok", "13900004444", "花友4444", null)
        val s = settings()
        val row = s.findViewById<View>(R.id.row_logout)
        assertEquals(View.VISIBLE, row.visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.divider_logout).visibility)

        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs any work the dialog posted before the assertions read the result.
        ShadowLooper.idleMainLooper()
        assertTrue(UserPrefs.isLoggedIn)
        assertFalse(s.isFinishing)

        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(UserPrefs.isLoggedIn)
        // After logout the nickname reads as an empty string.
        assertEquals("", UserPrefs.nickname)
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertTrue(s.isFinishing)
    }
}
