/*
 * Collects a new plant's name, health status, note, tags, added date and cover image, then stores
 * one PlantEntity through LocalDataRepository and closes with RESULT_OK. The cover image comes
 * from either the content picker or the camera, and both paths end in applyPickedImage. Tags live
 * in an insertion-ordered set. Both chip groups are cleared and rebuilt from that set and from
 * PlantTagPrefs after every change. The submit button follows the name field and is enabled only
 * while the trimmed name is non-empty.
 */
package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import coil.load

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockMorningCareApi
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.PlantTagPrefs
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class AddPlantActivity : AppCompatActivity() {

    private lateinit var repo: LocalDataRepository
    private lateinit var ivAvatar: ImageView
    private lateinit var tvAvatarHint: TextView
    private lateinit var tvAddedDate: TextView
    private lateinit var chipPresets: ChipGroup
    private lateinit var chipSelected: ChipGroup
    private lateinit var btnSubmit: TextView

    /**
     * Keeps insertion order and ignores duplicates. That order decides the comma-joined tags
     * string and which zone tag wins when the plant is saved.
     */
    private val selectedTags = linkedSetOf<String>()
    /**
     * Stays null until an image is applied; a plant saved without one gets a null cover.
     */
    private var coverUri: String? = null
    /**
     * Set just before the camera launches, because the TakePicture result reports only success and
     * not where the photo went.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Defaults to the moment the activity was built; the date picker replaces it with local
     * midnight of the chosen day.
     */
    private var addedAt: Long = System.currentTimeMillis()
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * The launchers are property initializers, so they are registered at construction, before the
     * activity starts, as the result API requires. GetContent yields null when the user backs out,
     * and nothing changes.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        applyPickedImage(uri)
    }

    /**
     * A false result means no photo was taken, so the pending uri is not applied.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && pendingCameraUri != null) applyPickedImage(pendingCameraUri!!)
    }

    /**
     * A denied permission does nothing further; no message is shown.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_plant)
        repo = LocalDataRepository(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        btnSubmit = findViewById(R.id.btn_submit)
        chipPresets = findViewById(R.id.chip_presets)
        chipSelected = findViewById(R.id.chip_selected)
        ivAvatar = findViewById(R.id.iv_avatar)
        tvAvatarHint = findViewById(R.id.tv_avatar_hint)
        tvAddedDate = findViewById(R.id.tv_added_date)
        val etName = findViewById<EditText>(R.id.et_name)
        val etTag = findViewById<EditText>(R.id.et_tag)
        val etNote = findViewById<EditText>(R.id.et_note)

        tvAddedDate.text = dateFmt.format(addedAt)
        tvAddedDate.setOnClickListener { showDatePicker() }

        findViewById<FrameLayout>(R.id.box_avatar).setOnClickListener { showPickSource() }

        bindPresetChips()
        refreshSelectedChips()

        findViewById<TextView>(R.id.btn_add_tag).setOnClickListener { addTagFromInput(etTag) }
        // Only ACTION_UP adds a tag, so one Enter press adds a tag once rather than on both key
        // down and key up.
        etTag.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                addTagFromInput(etTag); true
            } else false
        }
        findViewById<TextView>(R.id.btn_manage_tags).setOnClickListener { showManageTagsDialog() }

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitEnabled((s?.toString() ?: "").trim().isNotEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // The name field starts empty, so the button starts disabled until the watcher sees text.
        updateSubmitEnabled(false)

        btnSubmit.setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Dormant is checked before sick; if neither is checked the plant is saved as healthy.
            val status = when {
                findViewById<RadioButton>(R.id.rb_add_dormant).isChecked -> "dormant"
                findViewById<RadioButton>(R.id.rb_add_sick).isChecked -> "sick"
                else -> "healthy"
            }
            // Off until the screen closes, so a second tap can't store the plant twice.
            btnSubmit.isEnabled = false
            // The insert runs in lifecycleScope, and setResult and finish run only after addPlant
            // returns. An empty note is stored as null. No tags give an empty string. The zone is
            // the first selected tag found in DEFAULT_ZONES, else the fixed fallback name: with
            // tags [A, Z, B] where only Z is a default zone, zoneName is Z.
            lifecycleScope.launch {
                repo.addPlant(
                    PlantEntity(
                        name = name,
                        status = status,
                        coverUri = coverUri,
                        note = etNote.text.toString().trim().ifEmpty { null },
                        tags = selectedTags.joinToString(","),
                        addedAt = addedAt,
                        createdAt = System.currentTimeMillis(),
                        zoneName = selectedTags.firstOrNull { it in MockMorningCareApi.DEFAULT_ZONES } ?: "南阳台",
                    )
                )
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Sets the background together with the enabled flag, so the disabled look matches a button
     * that ignores taps.
     */
    private fun updateSubmitEnabled(enabled: Boolean) {
        btnSubmit.isEnabled = enabled
        btnSubmit.setBackgroundResource(if (enabled) R.drawable.bg_primary_button else R.drawable.bg_btn_disabled)
    }

    /**
     * Rebuilt from scratch so custom tags that were just added or removed appear at once. The
     * chips are not checkable: tapping toggles the tag, and the selection shows only in the
     * selected group.
     */
    private fun bindPresetChips() {
        chipPresets.removeAllViews()
        for (tag in PlantTagPrefs.allSelectableTags()) {
            val chip = Chip(this).apply {
                text = tag
                isCheckable = false
                isClickable = true
                setOnClickListener { toggleTag(tag) }
            }
            chipPresets.addView(chip)
        }
    }

    private fun toggleTag(tag: String) {
        if (tag in selectedTags) selectedTags.remove(tag) else selectedTags.add(tag)
        refreshSelectedChips()
    }

    /**
     * The close icon removes a tag from this plant only; the stored custom tag list is untouched.
     */
    private fun refreshSelectedChips() {
        chipSelected.removeAllViews()
        for (tag in selectedTags) {
            val chip = Chip(this).apply {
                text = tag
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    selectedTags.remove(tag)
                    refreshSelectedChips()
                }
            }
            chipSelected.addView(chip)
        }
    }

    /**
     * Blank input is ignored. A new tag is saved as a custom tag and selected at once. If it is
     * already selected the set keeps one copy, and both chip groups are rebuilt.
     */
    private fun addTagFromInput(et: EditText) {
        val t = et.text.toString().trim()
        if (t.isEmpty()) return
        PlantTagPrefs.addCustomTag(t)
        selectedTags.add(t)
        et.text.clear()
        bindPresetChips()
        refreshSelectedChips()
    }

    /**
     * Lists only custom tags. With none, a toast is shown instead of an empty dialog. Tapping an
     * entry deletes that custom tag and also drops it from the current selection.
     */
    private fun showManageTagsDialog() {
        val custom = PlantTagPrefs.getCustomTags()
        if (custom.isEmpty()) {
            Toast.makeText(this, R.string.plant_tag_common, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.plant_tags_manage)
            .setItems(custom.toTypedArray()) { _, which ->
                val tag = custom[which]
                PlantTagPrefs.removeCustomTag(tag)
                selectedTags.remove(tag)
                bindPresetChips()
                refreshSelectedChips()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * The picker starts on the current addedAt. Calendar months are zero-based at both ends, so
     * the month passes through unchanged. Hours, minutes, seconds and milliseconds are zeroed.
     */
    private fun showDatePicker() {
        val cal = Calendar.getInstance().apply { timeInMillis = addedAt }
        DatePickerDialog(
            this,
            { _, y, m, d ->
                cal.set(y, m, d, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
                addedAt = cal.timeInMillis
                tvAddedDate.text = dateFmt.format(addedAt)
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    /**
     * Index 0 opens the content picker for any image type, and index 1 goes through the camera
     * permission path.
     */
    private fun showPickSource() {
        val items = arrayOf("相册", "拍照")
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> pickImage.launch("image/*")
                    1 -> requestCameraIfNeeded()
                }
            }
            .show()
    }

    private fun requestCameraIfNeeded() {
        // The permission dialog is skipped when the permission is already granted.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted) launchCamera() else requestCamera.launch(Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        // The timestamp gives each capture a new cache file, so an earlier photo is never
        // overwritten.
        val file = File(cacheDir, "plant_add_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws IllegalArgumentException unless a FileProvider is registered under
        // this package-based authority.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    private fun applyPickedImage(uri: Uri) {
        // If the image cannot be copied (persistImage returns null), the source uri string is kept
        // as the cover instead.
        coverUri = PlantImageStorage.persistImage(this, uri) ?: uri.toString()
        ivAvatar.load(coverUri) { crossfade(true) }
        tvAvatarHint.isVisible = false
    }
}
