/*
 * Runs PlantDetailActivity over one stored plant through its whole cycle. It covers the header
 * fields, the four quick-care buttons with their success overlay, deleting a care log, the status
 * sheet with a note or a picked photo, and deleting the plant from the overflow menu. Each UI step
 * is checked against the care logs read back from LocalDataRepository, which the assertions show
 * listed newest first. idleUntil waits for the screen to catch up with each database write.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PlantDetailTest : AppTestBase() {

    @Test
    fun headerQuickCareLogsStatusSheetAndDelete() {
        val repo = LocalDataRepository(RuntimeEnvironment.getApplication())
        // Only the date is set, so the header must show 2024-03-05 whatever the time of day.
        val added = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5) }.timeInMillis
        val id = runBlocking {
            // Tags are stored comma-separated, and the header shows them joined with 、 after a
            // label.
            repo.addPlant(PlantEntity(name = "龟背竹", tags = "观叶,客厅窗台", addedAt = added, waterIntervalDays = 5))
        }
        val a = Robolectric.buildActivity(PlantDetailActivity::class.java, PlantDetailActivity.intent(RuntimeEnvironment.getApplication(), id))
            .setup().get()
        fun text(view: Int) = a.findViewById<TextView>(view).text.toString()
        // Reads the current snapshot of the plant's log flow.
        fun logs() = runBlocking { repo.careLogs(id).first() }
        idleUntil("the header") { text(R.id.tv_name) == "龟背竹" }
        assertEquals(
            listOf("健康", "每 5 天浇一次", "2024-03-05 入住", "标签：观叶、客厅窗台"),
            listOf(text(R.id.tv_status_chip), text(R.id.tv_water_interval), text(R.id.tv_added_date), text(R.id.tv_plant_tags))
        )
        idleUntil("the empty log list") { a.findViewById<View>(R.id.empty_logs).isShown }
        assertEquals("共 0 条", text(R.id.tv_log_count))

        val overlay = a.findViewById<View>(R.id.overlay_success)
        listOf(R.id.btn_water, R.id.btn_fertilize, R.id.btn_prune, R.id.btn_repot).forEachIndexed { i, button ->
            a.findViewById<View>(button).performClick()
            // Each button adds one log and shows the overlay. After 1200 ms of looper time the
            // overlay is hidden again.
            idleUntil("care log ${i + 1} and its overlay") { overlay.isShown && text(R.id.tv_log_count) == "共 ${i + 1} 条" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
            assertFalse(overlay.isShown)
        }
        // The list is newest first, so repot, the last button pressed, comes first.
        assertEquals(listOf("repot", "prune", "fertilize", "water"), logs().map { it.type })

        val rv = a.findViewById<RecyclerView>(R.id.rv_logs)
        idleUntil("the log rows") { rv.childCount == 4 }
        assertEquals("换盆", rv.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())
        // Deletes the top row, the repot log, leaving three.
        rv.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        idleUntil("the log deleted") { text(R.id.tv_log_count) == "共 3 条" }
        assertEquals(listOf("prune", "fertilize", "water"), logs().map { it.type })

        // A status change alone writes no care log; a photo or a note does.
        fun sheet(status: Int, note: String = "", photo: Uri? = null) {
            a.findViewById<View>(R.id.tv_status_chip).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            sheet.findViewById<RadioButton>(status).performClick()
            sheet.findViewById<EditText>(R.id.et_desc).setText(note)
            // Picking a photo chooses the first item of the source dialog and answers the picker
            // intent with a registered one-byte stream. The hint hides once the photo is set.
            if (photo != null) {
                sheet.findViewById<View>(R.id.box_photo).performClick()
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
                val pick = shadowOf(a).nextStartedActivityForResult.intent
                shadowOf(a.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(9)))
                shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
                assertEquals(View.GONE, sheet.findViewById<View>(R.id.tv_photo_hint).visibility)
            }
            sheet.findViewById<View>(R.id.btn_save).performClick()
            idleUntil("the sheet saved") { !sheet.isShowing }
        }
        // Dormant with no note or photo changes the chip but leaves the log count at 3.
        sheet(R.id.rb_dormant)
        assertEquals("休眠", text(R.id.tv_status_chip))
        assertEquals(3, logs().size)
        sheet(R.id.rb_sick, photo = Uri.parse("content://media/external/images/media/9"))
        sheet(R.id.rb_sick, note = "叶尖发黄")
        idleUntil("the status logs") { text(R.id.tv_log_count) == "共 5 条" }
        // Newest first: the note log, then the photo log.
        val (noted, photographed) = logs().take(2)
        assertEquals(listOf("status", "叶尖发黄", null), listOf(noted.type, noted.note, noted.photo))
        assertEquals(listOf("status", null), listOf(photographed.type, photographed.note))
        // The stored photo path differs from the picked content URI and points into plant_images.
        assertTrue(photographed.photo!!.contains("plant_images"))
        // Both later sheets saved sick, so that is the plant's stored status.
        assertEquals("sick", runBlocking { repo.getPlant(id) }!!.status)

        a.findViewById<View>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item id 1 deletes the plant. Confirming the dialog removes it from the repository
        // and finishes the screen.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the screen closed") { a.isFinishing }
        assertNull(runBlocking { repo.getPlant(id) })
    }
}
