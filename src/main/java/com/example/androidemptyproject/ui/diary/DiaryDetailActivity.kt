/*
 * Shows one diary entry whose id comes in through the launching Intent. The entry is loaded from
 * the local repository in a coroutine tied to the activity's lifecycle, and its title, content,
 * time, status, tags and cover are filled into the views. A delete button asks for confirmation,
 * deletes the entry by the same id and closes the screen. Callers open it through the companion
 * start method, which writes the id under the extra key that onCreate reads back.
 */
package com.example.androidemptyproject.ui.diary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.local.LocalDataRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class DiaryDetailActivity : AppCompatActivity() {

    /**
     * Minus one means no id. onCreate closes the screen for any negative id, so the repository is
     * never queried with it.
     */
    private var diaryId: Long = -1L
    /**
     * Renders createdAt, which Date treats as epoch milliseconds, as year-month-day hour:minute in
     * the device locale.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_detail)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        diaryId = intent.getLongExtra(EXTRA_DIARY_ID, -1L)
        // getLongExtra returns the -1 default when the extra is absent, so a launch without
        // start() closes the screen here. The return skips all view setup.
        if (diaryId < 0) {
            finish()
            return
        }

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvStatus = findViewById<TextView>(R.id.tv_status)
        val tvTags = findViewById<TextView>(R.id.tv_tags)
        val tvTime = findViewById<TextView>(R.id.tv_time)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        val ivPlaceholder = findViewById<ImageView>(R.id.iv_placeholder)
        val btnDelete = findViewById<TextView>(R.id.btn_delete_diary)

        val repo = LocalDataRepository(this)

        btnDelete.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.diary_delete_confirm)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.diary_delete) { _, _ ->
                    lifecycleScope.launch {
                        // The delete finishes inside the coroutine before the toast and finish
                        // run, so the screen closes only after the call returns.
                        repo.deleteDiary(diaryId)
                        Toast.makeText(this@DiaryDetailActivity, R.string.diary_deleted_toast, Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }
                }
                .show()
        }

        // This runs after onCreate returns, so the views stay empty until the lookup completes. A
        // null result, such as an id with no stored entry, shows a toast and closes the screen.
        lifecycleScope.launch {
            val e = repo.getDiary(diaryId)
            if (e == null) {
                Toast.makeText(this@DiaryDetailActivity, R.string.diary_not_found, Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            tvTitle.text = e.title
            val body = e.content
            // Empty or whitespace-only content shows a dash instead of a blank area.
            tvContent.text = if (body.isBlank()) "—" else body
            tvTime.text = dateFmt.format(Date(e.createdAt))
            val st = DiaryPlantStatus.label(this@DiaryDetailActivity, e.plantStatus)
            // A null label hides the status view and clears its text.
            if (st != null) {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = st
            } else {
                tvStatus.visibility = View.GONE
                tvStatus.text = ""
            }
            if (!e.tags.isNullOrBlank()) {
                tvTags.visibility = View.VISIBLE
                tvTags.text = getString(R.string.diary_detail_tags_fmt, e.tags)
            } else {
                tvTags.visibility = View.GONE
            }
            // Show the cover image when present, otherwise the placeholder
            val imgUri = e.imageUri
            if (!imgUri.isNullOrBlank()) {
                ivCover.visibility = View.VISIBLE
                ivPlaceholder.visibility = View.GONE
                // Coil loads the URI string asynchronously with a crossfade while the placeholder
                // stays hidden.
                ivCover.load(imgUri) {
                    crossfade(true)
                }
            } else {
                ivCover.visibility = View.GONE
                ivPlaceholder.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val EXTRA_DIARY_ID = "diary_id"

        /**
         * The extra key is private, so this is how other screens pass the id.
         */
        fun start(context: Context, diaryId: Long) {
            context.startActivity(
                Intent(context, DiaryDetailActivity::class.java)
                    .putExtra(EXTRA_DIARY_ID, diaryId)
            )
        }
    }
}
