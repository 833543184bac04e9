/*
 * Exercises MainActivity under Robolectric in two scenarios: the privacy guide dialog shown on
 * launch, and the bottom tabs with their backgrounds and back-button handling. Within one test,
 * ShadowDialog keeps every dialog shown so far, so counting them across launches reveals whether a
 * new launch raised the guide again. The agreement given in one activity instance must carry over
 * to later instances.
 */
package com.example.androidemptyproject.ui.main

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.AppTestBase
import com.example.androidemptyproject.R
import com.example.androidemptyproject.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    /**
     * setup() drives create, start, resume and visible, so each call returns a fresh, fully shown
     * MainActivity instance.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun privacyGuideClosesTheAppOnDisagreeAndIsNotAskedAgainAfterAgree() {
        val refused = start()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(refused.isFinishing)

        val agreed = start()
        val guide = ShadowDialog.getLatestDialog()
        // Two dialogs means the launch after a refusal raised the guide again, so disagreeing left
        // nothing stored.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        val agree = guide.findViewById<View>(R.id.btn_agree)
        // The agree button stays disabled until the checkbox has been ticked.
        assertFalse(agree.isEnabled)
        guide.findViewById<View>(R.id.cb_agree).performClick()
        agree.performClick()
        assertFalse(guide.isShowing)
        assertFalse(agreed.isFinishing)

        start()
        // The count is still 2 after a third launch: that instance showed no guide, because the
        // agreement from the second launch persisted.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun tabsSwitchWithTheirDecorAndBackGoesHomeThenAsksToExit() {
        val activity = launchMain()
        val decor = activity.findViewById<ImageView>(R.id.decor_bg_image)
        // Fragment transactions may complete after the click, so check waits until exactly one
        // fragment is visible and it has the expected class. Only then does it compare the tab's
        // selected state and the drawable resource the decor image was created from.
        fun check(tab: Int, fragment: Class<*>, bg: Int) {
            idleUntil("tab shown") {
                activity.supportFragmentManager.fragments.singleOrNull { it.isVisible }?.javaClass == fragment
            }
            assertTrue(activity.findViewById<View>(tab).isSelected)
            assertEquals(bg, shadowOf(decor.drawable).createdFromResId)
        }
        check(R.id.tab_home, HomeFragment::class.java, R.drawable.bg_tab_home)
        for ((tab, fragment, bg) in listOf(
            Triple(R.id.tab_discover, DiscoverFragment::class.java, R.drawable.bg_tab_discover),
            Triple(R.id.tab_hub, BookmarkFragment::class.java, R.drawable.bg_app_main),
            Triple(R.id.tab_category, CategoryFragment::class.java, R.drawable.bg_tab_category),
            Triple(R.id.tab_mine, MineFragment::class.java, R.drawable.bg_tab_mine),
        )) {
            activity.findViewById<View>(tab).performClick()
            check(tab, fragment, bg)
            assertFalse(activity.findViewById<View>(R.id.tab_home).isSelected)
        }

        // Back from a non-home tab returns to home instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        check(R.id.tab_home, HomeFragment::class.java, R.drawable.bg_tab_home)
        assertFalse(activity.isFinishing)

        // Back while already on home asks for confirmation through an AlertDialog. Finishing
        // happens only after the positive button is clicked and may not be immediate, hence the
        // wait.
        activity.onBackPressedDispatcher.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("exit confirmed") { activity.isFinishing }
    }
}
