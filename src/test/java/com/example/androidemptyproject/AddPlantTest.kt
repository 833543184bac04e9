/*
 * Robolectric tests drive AddPlantActivity through its real views: typing a name, choosing a
 * status, picking and removing tags, setting a date and choosing a photo from the gallery or the
 * camera, then submitting. Each test waits with idleUntil for the save to finish the activity,
 * reads the single plant back through LocalDataRepository and checks its fields. Both also check
 * that the cover image was copied into filesDir/plant_images with the exact bytes supplied.
 */
package com.example.androidemptyproject

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddPlantTest : AppTestBase() {

    /**
     * Casts every child to Chip, so a group holding any other view type would fail here.
     */
    private fun ChipGroup.labels() = children.map { (it as Chip).text.toString() }.toList()
    private fun ChipGroup.chip(label: String) = children.first { (it as Chip).text == label } as Chip
    /**
     * Clicks the item at this position in the most recently shown AlertDialog list.
     */
    private fun pickListItem(index: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())

    @Test
    fun savesNameStatusTagsZoneNoteDateAndPhoto() {
        val a = Robolectric.buildActivity(AddPlantActivity::class.java).setup().get()
        val submit = a.findViewById<TextView>(R.id.btn_submit)
        // performClick does not check the enabled flag, so the click below still reaches the
        // handler and tests its own missing-name guard.
        assertFalse(submit.isEnabled)
        submit.performClick()
        assertEquals("请填写植物名称", ShadowToast.getTextOfLatestToast())

        // The surrounding spaces are deliberate: the saved name is asserted as 绿萝, so the activity
        // must trim it.
        a.findViewById<EditText>(R.id.et_name).setText(" 绿萝 ")
        assertTrue(submit.isEnabled)
        a.findViewById<RadioButton>(R.id.rb_add_sick).performClick()

        val presets = a.findViewById<ChipGroup>(R.id.chip_presets)
        val selected = a.findViewById<ChipGroup>(R.id.chip_selected)
        presets.chip("观叶").performClick()
        presets.chip("客厅窗台").performClick()
        val etTag = a.findViewById<EditText>(R.id.et_tag)
        // Each typed tag joins the selected chips and is also appended to the presets after the
        // last built-in tag 花香.
        for (t in listOf("水培", "临时")) {
            etTag.setText(t)
            a.findViewById<View>(R.id.btn_add_tag).performClick()
        }
        assertEquals(listOf("观叶", "客厅窗台", "水培", "临时"), selected.labels())
        assertEquals(listOf("花香", "水培", "临时"), presets.labels().takeLast(3))
        selected.chip("观叶").performCloseIconClick()
        // Index 1 of the tag-management list corresponds to 临时: the assertions below show it
        // removed from both the selected and the preset chips.
        a.findViewById<View>(R.id.btn_manage_tags).performClick()
        pickListItem(1)
        assertEquals(listOf("客厅窗台", "水培"), selected.labels())
        assertEquals(listOf("花香", "水培"), presets.labels().takeLast(2))

        a.findViewById<EditText>(R.id.et_note).setText("放在书架上")
        a.findViewById<View>(R.id.tv_added_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate plus the positive button mimics the user picking 5 March 2024; idling the
        // main looper lets the date callback run before the label is read.
        picker.updateDate(2024, Calendar.MARCH, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2024-03-05", a.findViewById<TextView>(R.id.tv_added_date).text.toString())

        a.findViewById<View>(R.id.box_avatar).performClick()
        // Item 0 of the photo-source dialog leads to a GET_CONTENT pick for any image type, as the
        // next assertion shows.
        pickListItem(0)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val photo = Uri.parse("content://media/external/images/media/7")
        // The shadow resolver serves these three bytes for the gallery URI, so the copy made on
        // save can be compared byte for byte.
        shadowOf(a.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_avatar_hint).visibility)

        submit.performClick()
        idleUntil("the plant saved") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // single() also fails unless exactly one plant was stored.
        val p = runBlocking { LocalDataRepository(a).allPlants() }.single()
        // Tags are stored comma-joined in selection order, and the zone is 客厅窗台, the first
        // selected tag that is a default zone.
        assertEquals(
            listOf("绿萝", "sick", "客厅窗台,水培", "客厅窗台", "放在书架上"),
            listOf(p.name, p.status, p.tags, p.zoneName, p.note)
        )
        // addedAt must be local midnight of the chosen day, so the expected calendar zeroes hour,
        // minute, second and millisecond in the default time zone.
        val day = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(day.timeInMillis, p.addedAt)
        // coverUri is a file URI; its path must sit directly in plant_images and hold the picked
        // bytes, so the cover does not depend on the gallery URI staying readable.
        val cover = File(Uri.parse(p.coverUri).path!!)
        assertEquals(File(a.filesDir, "plant_images"), cover.parentFile)
        assertArrayEquals(byteArrayOf(1, 2, 3), cover.readBytes())
    }

    @Test
    fun cameraShotBecomesTheCover() {
        val a = Robolectric.buildActivity(AddPlantActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.et_name).setText("吊兰")
        // CAMERA is granted first so the camera choice is not held up by a permission request.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        a.findViewById<View>(R.id.box_avatar).performClick()
        pickListItem(1)
        val shot = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The capture intent carries an output URI from the app's FileProvider, whose last path
        // segment names the file in cacheDir.
        val output = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${a.packageName}.fileprovider", output.authority)
        // The camera writes its picture at the URI it was handed: a file in the cache folder.
        File(a.cacheDir, output.lastPathSegment!!).writeBytes(byteArrayOf(4, 5, 6))
        // The result has no data intent; the activity must read the photo from the output URI it
        // handed out.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_avatar_hint).visibility)

        a.findViewById<View>(R.id.btn_submit).performClick()
        idleUntil("the plant saved") { a.isFinishing }
        val p = runBlocking { LocalDataRepository(a).allPlants() }.single()
        val cover = File(Uri.parse(p.coverUri).path!!)
        assertEquals(File(a.filesDir, "plant_images"), cover.parentFile)
        // The camera bytes reappear in a copy under plant_images, so the cache file itself is not
        // kept as the cover.
        assertArrayEquals(byteArrayOf(4, 5, 6), cover.readBytes())
    }
}
