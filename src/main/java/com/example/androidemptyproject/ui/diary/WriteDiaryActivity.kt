/*
 * A screen for writing a diary entry: the user edits a title and body, may attach one photo, and
 * marks a plant status and any number of tags before saving. Chip listeners and the photo picker
 * write into the activity's fields (status, tag set, image uri). The save handler reads those
 * fields once, builds a DiaryEntity, stores it in a coroutine and then closes the screen. Views
 * are looked up in onCreate before the chip binders or photo handlers use them.
 */
package com.example.androidemptyproject.ui.diary

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.DiaryWriteTags
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.PlantImageStorage
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

class WriteDiaryActivity : AppCompatActivity() {

    private lateinit var ivPhoto: ImageView
    private lateinit var tvPhotoHint: TextView
    private lateinit var btnClearPhoto: TextView
    private lateinit var chipStatus: ChipGroup
    private lateinit var chipTags: ChipGroup
    private var selectedStatus: String? = null
    /**
     * Insertion-ordered, so tags are joined in the order they were checked, and checking the same
     * label twice adds nothing.
     */
    private val selectedTags = linkedSetOf<String>()
    /**
     * Stays null until a photo is picked. The photo card opens the picker only while it is null,
     * so the user must clear the photo before choosing another.
     */
    private var imageUri: String? = null

    /**
     * A cancelled pick delivers a null uri and leaves the current photo unchanged.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { applyPickedImage(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_diary)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        ivPhoto = findViewById(R.id.iv_photo)
        tvPhotoHint = findViewById(R.id.tv_photo_hint)
        btnClearPhoto = findViewById(R.id.btn_clear_photo)
        chipStatus = findViewById(R.id.chip_status)
        chipTags = findViewById(R.id.chip_tags)

        val photoCard = findViewById<View>(R.id.photo_card)
        bindStatusChips()
        bindTagChips()

        photoCard.setOnClickListener {
            if (imageUri == null) {
                pickImage.launch("image/*")
            }
        }
        btnClearPhoto.setOnClickListener { clearPhoto() }

        val repository = LocalDataRepository(this)
        val etTitle = findViewById<EditText>(R.id.et_title)
        // Prefills a title naming the current solar term only when the field is blank, so any
        // existing text is kept.
        if (etTitle.text.isNullOrBlank()) {
            etTitle.setText("晨浇手账 · ${SolarTermTips.currentTerm().name}")
        }

        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            val title = etTitle.text.toString().trim()
            val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            // Only the title is required; an empty body is saved as an empty string.
            if (title.isEmpty()) {
                Toast.makeText(this, R.string.diary_write_title_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Checking tags A then B gives "A、B". With no tags the blank string becomes null, so
            // the entity stores no tag line.
            val tagLine = selectedTags.joinToString("、").takeIf { it.isNotBlank() }
            // The toast and finish run only after addDiary returns, so the screen stays open while
            // the entry is being stored.
            lifecycleScope.launch {
                repository.addDiary(
                    DiaryEntity(
                        title = title,
                        content = content,
                        imageUri = imageUri,
                        plantStatus = selectedStatus,
                        tags = tagLine
                    )
                )
                Toast.makeText(this@WriteDiaryActivity, R.string.diary_saved_toast, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun bindStatusChips() {
        chipStatus.removeAllViews()
        DiaryPlantStatus.options.forEach { (value, labelRes) ->
            val label = getString(labelRes)
            val chip = newChip(label, value).apply {
                isCheckable = true
                // Each chip's tag holds its status value. Unchecking clears the field only if it
                // still holds this chip's value, so unchecking an older chip after a newer one was
                // checked keeps the newer value.
                setOnCheckedChangeListener { chipView, checked ->
                    val tag = chipView.tag as? String
                    if (checked) selectedStatus = tag
                    else if (selectedStatus == tag) selectedStatus = null
                }
            }
            chipStatus.addView(chip)
        }
    }

    private fun bindTagChips() {
        chipTags.removeAllViews()
        DiaryWriteTags.presets.forEach { labelRes ->
            val label = getString(labelRes)
            // The displayed label serves as both text and tag, so saved tag lines contain the
            // resolved label strings rather than resource ids.
            val chip = newChip(label, label).apply {
                isCheckable = true
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedTags.add(label) else selectedTags.remove(label)
                }
            }
            chipTags.addView(chip)
        }
    }

    private fun newChip(text: CharSequence, tag: Any): Chip {
        return Chip(this).apply {
            this.text = text
            this.tag = tag
            chipStrokeWidth = resources.getDimension(R.dimen.space_xs)
            setChipStrokeColorResource(R.color.hairline_divider)
            chipCornerRadius = resources.getDimension(R.dimen.radius_button)
            // Stops the chip from being padded out to the minimum touch target size, which keeps
            // the chip rows compact.
            setEnsureMinTouchTargetSize(false)
        }
    }

    private fun applyPickedImage(uri: Uri) {
        // Fall back to the picked uri when the image could not be copied to local storage
        imageUri = PlantImageStorage.persistImage(this, uri) ?: uri.toString()
        ivPhoto.isVisible = true
        ivPhoto.load(imageUri) { crossfade(true) }
        tvPhotoHint.isVisible = false
        btnClearPhoto.isVisible = true
    }

    /**
     * Resetting imageUri to null lets the photo card launch the picker again. Clearing the
     * drawable keeps the hidden view from holding the old image.
     */
    private fun clearPhoto() {
        imageUri = null
        ivPhoto.isVisible = false
        ivPhoto.setImageDrawable(null)
        tvPhotoHint.isVisible = true
        btnClearPhoto.isVisible = false
    }
}
