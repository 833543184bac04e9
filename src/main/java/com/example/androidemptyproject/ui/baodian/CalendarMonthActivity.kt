/*
 * Shows what to sow, plant, cut, transplant and harvest in one month, for one calendar module and
 * region. start() packs the three values into the intent, and onCreate reads them back and sets
 * the title. It then loads the whole calendar for that module and region in a lifecycle coroutine.
 * Only rows for the chosen month are kept, and bindSections turns them into one card for each
 * field that names plants. A failed request shows a toast and then the empty panel.
 */
package com.example.androidemptyproject.ui.baodian

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

/** 某月农事：该模块、该地区这个月的播种 / 定植 / 扦插 / 移栽 / 采收 */
class CalendarMonthActivity : AppCompatActivity() {

    private val repo = FlowerBaodianRepository()

    private lateinit var sectionsContainer: LinearLayout
    private lateinit var emptyPanel: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_calendar_month)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), top = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // Without extras, the screen falls back to the flower calendar, a blank region and month
        // 1. Any module other than veg_calendar gets the flower label.
        val moduleCode = intent.getStringExtra(EXTRA_MODULE_CODE) ?: "flower_calendar"
        val region = intent.getStringExtra(EXTRA_REGION).orEmpty()
        val month = intent.getIntExtra(EXTRA_MONTH, 1)
        val moduleLabel = getString(
            if (moduleCode == "veg_calendar") R.string.mod_label_veg_cal else R.string.mod_label_flower_cal
        )
        // calendar_month_title takes the month number, the region and the module label as its
        // arguments, in that order.
        findViewById<TextView>(R.id.tv_title).text =
            getString(R.string.calendar_month_title, month, region, moduleLabel)

        sectionsContainer = findViewById(R.id.sections_container)
        emptyPanel = findViewById(R.id.empty_panel)
        val progress = findViewById<ProgressBar>(R.id.progress)

        // The coroutine is tied to the activity's lifecycle, so leaving the screen cancels the
        // request. The repository passes that cancellation on instead of turning it into a failure
        // toast.
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // A failed load shows its message and then the empty hint.
            when (val r = repo.calendar(moduleCode, region = region)) {
                is NetworkResult.Success -> bindSections(r.data.filter { it.month == month })
                is NetworkResult.Failure -> {
                    Toast.makeText(this@CalendarMonthActivity, r.message, Toast.LENGTH_SHORT).show()
                    bindSections(emptyList())
                }
            }
            // This runs after either branch, so the spinner is hidden after a failure as well as
            // after a success.
            progress.visibility = View.GONE
        }
    }

    /**
     * One section per field that names at least one plant, in calendar order. Names from all of
     * the month's rows are merged, first-seen order kept and repeats dropped.
     */
    private fun bindSections(rows: List<FlowerCalendarRowDto>) {
        // The order of this list, not the order of the rows, decides the order of the cards.
        // distinct() keeps the first occurrence, so a plant named in two rows appears once, in its
        // first position.
        val sections = listOf(
            R.string.cal_section_sow to rows.map { it.sowing },
            R.string.cal_section_plant to rows.map { it.planting },
            R.string.cal_section_cut to rows.map { it.cutting },
            R.string.cal_section_move to rows.map { it.transplant },
            R.string.cal_section_harvest to rows.map { it.harvest },
        ).map { (titleRes, fields) ->
            titleRes to fields.flatMap { BaodianCalendarHelper.splitPlants(it) }.distinct()
        }.filter { it.second.isNotEmpty() }

        // The container is cleared first, so a repeat call replaces the cards instead of adding to
        // them.
        sectionsContainer.removeAllViews()
        for ((titleRes, plants) in sections) {
            val v = layoutInflater.inflate(R.layout.item_calendar_section, sectionsContainer, false)
            v.findViewById<TextView>(R.id.tv_section).text = getString(titleRes)
            v.findViewById<TextView>(R.id.tv_body).text = plants.joinToString("、")
            sectionsContainer.addView(v)
        }
        // The panel shows only when no field named a plant. That also covers a failed load, which
        // passes an empty list, and a month with no rows.
        emptyPanel.visibility = if (sections.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val EXTRA_MODULE_CODE = "module_code"
        private const val EXTRA_REGION = "region"
        private const val EXTRA_MONTH = "month"

        /**
         * The extra keys are private, so this is the entry point other screens use. month is
         * matched exactly against FlowerCalendarRowDto.month and shown as a number in the title.
         */
        fun start(context: Context, moduleCode: String, region: String, month: Int) {
            context.startActivity(
                Intent(context, CalendarMonthActivity::class.java)
                    .putExtra(EXTRA_MODULE_CODE, moduleCode)
                    .putExtra(EXTRA_REGION, region)
                    .putExtra(EXTRA_MONTH, month),
            )
        }
    }
}
