/*
 * Shows one plant, chosen by an id in the launching intent, and lets the user log care actions,
 * change its status or delete it. onCreate reads the id and wires the buttons. It then loads the
 * plant once into the header card and collects the plant's care-log stream into CareLogAdapter
 * while the activity is started, so repository inserts and deletes reach the list without a manual
 * refresh. The status bottom sheet shares sheetPhotoUri, pendingCameraUri and refreshSheetPhoto
 * with the gallery, camera and permission launchers. Quick care buttons and sheet saves both end
 * in the timed success overlay.
 */
package com.example.androidemptyproject.ui.plant

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 植物详情 + 快速养护记录 + 执行成功弹窗 + 更新状态底部弹层（含拍照 / 说明） */
class PlantDetailActivity : AppCompatActivity() {

    /**
     * Main-thread handler used only to hide the success overlay; sharing one handler lets each new
     * overlay cancel the previous pending hide.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 0L means no id was supplied; onCreate finishes in that case, so later code can assume a
     * nonzero id.
     */
    private var plantId: Long = 0L
    /**
     * Last loaded or saved copy of the plant; it stays null until loadPlant finishes, so a sheet
     * opened before then preselects no radio button.
     */
    private var plant: PlantEntity? = null
    private lateinit var repo: LocalDataRepository
    private lateinit var overlay: View
    private lateinit var tvSuccess: TextView
    private lateinit var rvLogs: RecyclerView
    private lateinit var emptyLogs: View
    private lateinit var tvLogCount: TextView
    /**
     * Deletion runs in the activity's scope, and the row disappears through the careLogs
     * collection rather than by the adapter removing it itself.
     */
    private val logAdapter = CareLogAdapter(onDelete = { logId ->
        lifecycleScope.launch { repo.deleteCareLog(logId) }
    })

    // —— 底部弹层内拍照 / 相册 ——
    private var sheetPhotoUri: String? = null
    /**
     * Replaced each time the status sheet opens and captures that sheet's views, so gallery and
     * camera results redraw the most recently opened sheet.
     */
    private var refreshSheetPhoto: (() -> Unit)? = null
    /**
     * Kept across the camera launch because the TakePicture result only reports success, not the
     * file location.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the activity result API requires.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // If persisting returns null, the picked uri's own string is stored instead.
            val saved = PlantImageStorage.persistImage(this, uri)
            sheetPhotoUri = saved ?: uri.toString()
            refreshSheetPhoto?.invoke()
        }
    }

    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val uri = pendingCameraUri
        // A false result, such as a cancelled capture, leaves any earlier sheet photo unchanged.
        if (ok && uri != null) {
            val saved = PlantImageStorage.persistImage(this, uri)
            sheetPhotoUri = saved ?: uri.toString()
            refreshSheetPhoto?.invoke()
        }
    }

    /**
     * The camera opens only once permission is granted; a denial does nothing.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) launchCamera() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plant_detail)

        plantId = intent.getLongExtra(EXTRA_PLANT_ID, 0L)
        if (plantId == 0L) {
            finish()
            return
        }

        repo = LocalDataRepository(this)
        overlay = findViewById(R.id.overlay_success)
        tvSuccess = findViewById(R.id.tv_success_msg)
        rvLogs = findViewById(R.id.rv_logs)
        emptyLogs = findViewById(R.id.empty_logs)
        tvLogCount = findViewById(R.id.tv_log_count)

        rvLogs.layoutManager = LinearLayoutManager(this)
        rvLogs.adapter = logAdapter

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btn_more).setOnClickListener { showMoreMenu(it) }
        findViewById<LinearLayout>(R.id.btn_water).setOnClickListener { recordQuick("water") }
        findViewById<LinearLayout>(R.id.btn_fertilize).setOnClickListener { recordQuick("fertilize") }
        findViewById<LinearLayout>(R.id.btn_prune).setOnClickListener { recordQuick("prune") }
        findViewById<LinearLayout>(R.id.btn_repot).setOnClickListener { recordQuick("repot") }
        findViewById<LinearLayout>(R.id.btn_status).setOnClickListener { showStatusSheet() }
        findViewById<TextView>(R.id.tv_status_chip).setOnClickListener { showStatusSheet() }

        // Plant loading and log collection run as separate coroutines, so the list may appear
        // before the header is bound.
        lifecycleScope.launch { loadPlant() }
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return,
            // delivering the current list again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                repo.careLogs(plantId).collect { list ->
                    logAdapter.submit(list)
                    tvLogCount.text = getString(R.string.care_records_count, list.size)
                    // Exactly one of the placeholder and the list is visible: an empty list shows
                    // the placeholder and hides the list.
                    emptyLogs.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    rvLogs.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * If no plant exists for the id, the screen closes instead of showing blank fields.
     */
    private suspend fun loadPlant() {
        val p = repo.getPlant(plantId)
        if (p == null) {
            finish()
            return
        }
        plant = p
        bindPlantHeader(p)
    }

    /** 绑定顶部卡片的植物信息 */
    private fun bindPlantHeader(p: PlantEntity) {
        findViewById<TextView>(R.id.tv_name).text = p.name
        findViewById<TextView>(R.id.tv_status_chip).text = PlantDisplayHelper.statusLabel(this, p.status)
        findViewById<TextView>(R.id.tv_water_interval).text =
            getString(R.string.plants_interval_days, p.waterIntervalDays)
        // A new formatter on each call; the added date shows as a four-digit year, month and day
        // joined by hyphens.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        findViewById<TextView>(R.id.tv_added_date).text =
            getString(R.string.plant_added_date_format, fmt.format(Date(p.addedAt)))
        val tags = p.tagList()
        val tvTags = findViewById<TextView>(R.id.tv_plant_tags)
        if (tags.isNotEmpty()) {
            tvTags.visibility = View.VISIBLE
            // Tags are joined with the Chinese enumeration comma; with no tags the line is hidden
            // entirely.
            tvTags.text = getString(R.string.plant_tags_detail_fmt, tags.joinToString("、"))
        } else {
            tvTags.visibility = View.GONE
        }
        findViewById<ImageView>(R.id.iv_avatar).apply {
            val uri = p.coverUri
            // A null or empty cover falls back to the bundled hero image.
            if (!uri.isNullOrEmpty()) {
                load(uri) { crossfade(true) }
            } else {
                setImageResource(R.drawable.img_plant_hero_fallback)
            }
        }
    }

    private fun recordQuick(type: String) {
        lifecycleScope.launch {
            // The overlay appears only after the insert returns.
            repo.addCareLog(CareLogEntity(plantId = plantId, type = type))
            showSuccessOverlay(type)
        }
    }

    private fun showSuccessOverlay(type: String) {
        tvSuccess.text = PlantDisplayHelper.careSuccessMessage(this, type)
        overlay.visibility = View.VISIBLE
        // Cancelling pending callbacks restarts the 1200 ms timer, so two taps one second apart
        // keep the overlay up until 1.2 s after the second tap.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ overlay.visibility = View.GONE }, 1200)
    }

    private fun showMoreMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item id 1 is matched in the listener below; any other id is consumed without action.
        menu.menu.add(0, 1, 0, R.string.plants_delete)
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 1) {
                confirmDeletePlant()
            }
            true
        }
        menu.show()
    }

    private fun confirmDeletePlant() {
        AlertDialog.Builder(this)
            .setMessage(R.string.plants_delete_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                lifecycleScope.launch {
                    // finish waits until the delete call returns.
                    repo.deletePlant(plantId)
                    finish()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Always enables the save button, whatever photo state the sheet is in, so a status change
     * alone can be saved.
     */
    private fun updateSaveState(btnSave: TextView) {
        btnSave.isEnabled = true
        btnSave.setBackgroundResource(R.drawable.bg_primary_button)
    }

    /**
     * 底部弹层：照片 + 选项 + 说明 → 更新植物当前状态，有照片或说明时写入「状态更新」CareLog。
     */
    private fun showStatusSheet() {
        // Clears the photo left from a previous sheet so each sheet starts without one.
        sheetPhotoUri = null
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_plant_status, null)
        dialog.setContentView(view)

        val ivPhoto = view.findViewById<ImageView>(R.id.iv_photo)
        val tvHint = view.findViewById<TextView>(R.id.tv_photo_hint)
        val boxPhoto = view.findViewById<FrameLayout>(R.id.box_photo)
        val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
        val btnSave = view.findViewById<TextView>(R.id.btn_save)
        val etDesc = view.findViewById<EditText>(R.id.et_desc)
        val rbHealthy = view.findViewById<RadioButton>(R.id.rb_healthy)
        val rbDormant = view.findViewById<RadioButton>(R.id.rb_dormant)
        val rbSick = view.findViewById<RadioButton>(R.id.rb_sick)

        // Any status other than dormant or sick, including unknown values, preselects healthy.
        plant?.let {
            when (it.status) {
                "dormant" -> rbDormant.isChecked = true
                "sick" -> rbSick.isChecked = true
                else -> rbHealthy.isChecked = true
            }
        }

        refreshSheetPhoto = {
            val uri = sheetPhotoUri
            if (!uri.isNullOrEmpty()) {
                ivPhoto.load(uri) { crossfade(true) }
                tvHint.visibility = View.GONE
            } else {
                ivPhoto.setImageDrawable(null)
                tvHint.visibility = View.VISIBLE
            }
            updateSaveState(btnSave)
        }
        // Called once right away to draw the no-photo state and enable save.
        refreshSheetPhoto?.invoke()

        // Option index 0 opens the gallery picker; index 1 goes through the camera permission
        // check.
        boxPhoto.setOnClickListener {
            AlertDialog.Builder(this)
                .setItems(arrayOf("相册", "拍照")) { _, i ->
                    when (i) {
                        0 -> pickImage.launch("image/*")
                        1 -> requestCameraForSheet()
                    }
                }.show()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            // Photo and note are read when save is tapped, before the coroutine starts, so later
            // changes do not affect this save.
            val photo = sheetPhotoUri
            val newStatus = when {
                rbDormant.isChecked -> "dormant"
                rbSick.isChecked -> "sick"
                else -> "healthy"
            }
            val note = etDesc.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            lifecycleScope.launch {
                // Re-reads the plant so fields changed since loadPlant are kept and only status is
                // replaced; if the plant is gone, nothing is saved and the sheet stays open.
                val latest = repo.getPlant(plantId) ?: return@launch
                val updated = latest.copy(status = newStatus)
                repo.updatePlant(updated)
                plant = updated
                bindPlantHeader(updated)
                // A log is added only when there is a photo or a non-blank note; a status-only
                // change updates the plant without a log entry.
                if (!photo.isNullOrEmpty() || !note.isNullOrEmpty()) {
                    repo.addCareLog(
                        CareLogEntity(
                            plantId = plantId,
                            type = "status",
                            note = note,
                            photo = photo
                        )
                    )
                }
                // The sheet closes only after the writes finish, and the overlay shows the status
                // success message.
                dialog.dismiss()
                showSuccessOverlay("status")
            }
        }

        dialog.show()
    }

    /**
     * Skips the permission prompt when camera access is already granted.
     */
    private fun requestCameraForSheet() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> launchCamera()
            else -> requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        // A timestamped name in the cache directory gives each capture its own file; getUriForFile
        // needs a FileProvider declared with the packageName plus .fileprovider authority.
        val file = File(cacheDir, "plant_status_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        pendingCameraUri = uri
        takePicture.launch(uri)
    }

    /**
     * Holds the whole list and redraws every row on each submit; delete taps pass the log id back
     * to the activity rather than changing the list here.
     */
    class CareLogAdapter(
        private val onDelete: (Long) -> Unit
    ) : RecyclerView.Adapter<CareLogAdapter.VH>() {

        private var items: List<CareLogEntity> = emptyList()
        private val timeFmt = SimpleDateFormat("M/d HH:mm", Locale.CHINA)

        fun submit(list: List<CareLogEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_care_log, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val log = items[position]
            val ctx = holder.itemView.context
            holder.title.text = PlantDisplayHelper.careTypeLabel(ctx, log.type)
            // When a log has no note, the subtitle repeats the type label, so a water log without
            // a note shows the water label twice.
            holder.sub.text = if (log.note.isNullOrEmpty()) holder.title.text else log.note
            holder.time.text = timeFmt.format(Date(log.createdAt))
            holder.icon.setImageResource(iconFor(log.type))
            // The listener is set again on each bind, so a recycled row deletes the log it
            // currently shows.
            holder.delete.setOnClickListener { onDelete(log.id) }
        }

        /**
         * Unknown types, including status entries, use the status icon.
         */
        private fun iconFor(type: String) = when (type) {
            "water" -> R.drawable.ic_care_water
            "prune" -> R.drawable.ic_care_prune
            "fertilize" -> R.drawable.ic_care_fertilize
            "repot" -> R.drawable.ic_care_repot
            else -> R.drawable.ic_care_status
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.iv_type)
            val title: TextView = v.findViewById(R.id.tv_title)
            val sub: TextView = v.findViewById(R.id.tv_sub)
            val time: TextView = v.findViewById(R.id.tv_time)
            val delete: ImageView = v.findViewById(R.id.btn_delete)
        }
    }

    companion object {
        /**
         * onCreate reads this same key, so launch intents should be built through intent();
         * passing 0 makes the screen close at once.
         */
        private const val EXTRA_PLANT_ID = "plant_id"

        fun intent(context: Context, plantId: Long): Intent =
            Intent(context, PlantDetailActivity::class.java).putExtra(EXTRA_PLANT_ID, plantId)
    }
}
