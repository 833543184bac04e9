/*
 * Tests writing, showing and deleting diary entries. The write test refuses a blank title with a
 * toast, then uses a content URI backed by a faked stream to pick a photo, clear it and pick it
 * again. It then clicks status and tag chips and checks the saved row in the database, including
 * that the photo bytes were copied to a file. The detail test adds two entries through the
 * repository and opens DiaryDetailActivity for each. It checks the full entry's fields and the
 * bare entry's placeholders, then deletes the bare one through the confirm dialog.
 */
package com.example.androidemptyproject.ui.diary

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.AppTestBase
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.idleUntil
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiaryTest : AppTestBase() {

    /**
     * Getters give a new repository on each use; AppTestBase drops the database after each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = LocalDataRepository(app)

    /**
     * Reads only the view's own visibility flag, not whether its parents are shown.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun writeDiarySavesTitleBodyPhotoStatusAndTags() {
        val activity = Robolectric.buildActivity(WriteDiaryActivity::class.java).setup().get()
        val title = activity.findViewById<EditText>(R.id.et_title)
        // The default title is built from the current solar term.
        assertEquals("晨浇手账 · ${SolarTermTips.currentTerm().name}", title.text.toString())
        title.setText(" ")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // A title of only a space counts as empty, so the hint toast shows and the screen stays
        // open.
        assertEquals(activity.getString(R.string.diary_write_title_hint), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val photo = Uri.parse("content://media/external/images/7")
        // The content resolver returns these three bytes for the URI, so no media provider is
        // needed.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        // Clicks the photo card, checks that it asked for ACTION_GET_CONTENT, and sends back
        // RESULT_OK with the URI, as a picker would.
        fun pick() {
            activity.findViewById<View>(R.id.photo_card).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        pick()
        assertTrue(activity.visible(R.id.iv_photo) && activity.visible(R.id.btn_clear_photo))
        assertFalse(activity.visible(R.id.tv_photo_hint))
        activity.findViewById<View>(R.id.btn_clear_photo).performClick()
        assertFalse(activity.visible(R.id.iv_photo) || activity.visible(R.id.btn_clear_photo))
        assertTrue(activity.visible(R.id.tv_photo_hint))
        pick()

        title.setText("  新叶日记 ")
        activity.findViewById<EditText>(R.id.et_content).setText("抽了两片新叶")
        val status = activity.findViewById<ViewGroup>(R.id.chip_status)
        // Clicking status chip 0 and then chip 1 leaves chip 1 chosen, which saves as new_leaf.
        status.getChildAt(0).performClick()
        status.getChildAt(1).performClick()
        val tags = activity.findViewById<ViewGroup>(R.id.chip_tags)
        // Tags clicked in the order 2 then 1 are saved in that click order, joined by 、, not in
        // chip order.
        tags.getChildAt(2).performClick()
        tags.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Saving finishes the activity only after background work, so the test waits for that.
        idleUntil("saved") { activity.isFinishing }

        assertEquals(activity.getString(R.string.diary_saved_toast), ShadowToast.getTextOfLatestToast())
        val saved = runBlocking { repo.observeDiaries().first() }.single()
        // The title is saved trimmed.
        assertEquals("新叶日记", saved.title)
        assertEquals("抽了两片新叶", saved.content)
        assertEquals("new_leaf", saved.plantStatus)
        assertEquals((tags.getChildAt(2) as TextView).text.toString() + "、" + (tags.getChildAt(1) as TextView).text, saved.tags)
        // The saved imageUri points to a file path holding the same three bytes, so the photo was
        // copied out of the content URI.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(Uri.parse(saved.imageUri).path!!).readBytes())
    }

    @Test
    fun diaryDetailShowsEntryOrPlaceholderAndDeletesAfterConfirming() {
        val full = DiaryEntity(title = "茉莉开了", content = "第一朵", imageUri = "file:///cover.jpg", plantStatus = "bloom", tags = "开花、浇水")
        val fullId = runBlocking { repo.addDiary(full) }
        // This entry has a body of one space and no image, status or tags.
        val bareId = runBlocking { repo.addDiary(DiaryEntity(title = "空白", content = " ")) }
        fun open(id: Long): DiaryDetailActivity {
            val intent = Intent(app, DiaryDetailActivity::class.java).putExtra("diary_id", id)
            val activity = Robolectric.buildActivity(DiaryDetailActivity::class.java, intent).setup().get()
            // The detail screen loads the entry in the background; an empty title means it has not
            // loaded yet.
            idleUntil("diary loaded") { activity.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
            return activity
        }
        fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

        val shown = open(fullId)
        assertEquals("茉莉开了", shown.text(R.id.tv_title))
        assertEquals("第一朵", shown.text(R.id.tv_content))
        assertEquals(shown.getString(R.string.diary_status_bloom), shown.text(R.id.tv_status))
        assertEquals(shown.getString(R.string.diary_detail_tags_fmt, "开花、浇水"), shown.text(R.id.tv_tags))
        // The time uses the default locale at minute precision, taken from the entity's createdAt.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(full.createdAt)), shown.text(R.id.tv_time))
        assertTrue(shown.visible(R.id.iv_cover) && shown.visible(R.id.tv_status) && shown.visible(R.id.tv_tags))
        assertFalse(shown.visible(R.id.iv_placeholder))

        val bare = open(bareId)
        // Blank content is shown as a dash.
        assertEquals("—", bare.text(R.id.tv_content))
        assertTrue(bare.visible(R.id.iv_placeholder))
        assertFalse(bare.visible(R.id.iv_cover) || bare.visible(R.id.tv_status) || bare.visible(R.id.tv_tags))
        bare.findViewById<View>(R.id.btn_delete_diary).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { bare.isFinishing }
        assertEquals(bare.getString(R.string.diary_deleted_toast), ShadowToast.getTextOfLatestToast())
        // After deletion getDiary returns null, and only the full entry is left.
        assertNull(runBlocking { repo.getDiary(bareId) })
        assertEquals(listOf(fullId), runBlocking { repo.observeDiaries().first() }.map { it.id })
    }
}
