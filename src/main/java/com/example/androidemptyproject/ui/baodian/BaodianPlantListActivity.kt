/*
 * Shows a two-column grid of plant categories for one module, narrowed by an optional parent type
 * and by the text in the search box. onCreate reads the extras written by the companion start
 * functions, wires the adapter and search watcher, then calls loadData, which fetches categories
 * inside lifecycleScope and stores them in allCategories. Each successful load and each search
 * edit goes through applyFilter, which picks the wiki or care filter by moduleCode and updates the
 * grid, count hint and empty panel together. onResume redraws the existing rows without fetching
 * again.
 */
package com.example.androidemptyproject.ui.baodian

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

class BaodianPlantListActivity : AppCompatActivity() {

    private val repo = FlowerBaodianRepository()

    private lateinit var rv: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var emptyPanel: View
    private lateinit var progress: ProgressBar
    private lateinit var tvCountHint: TextView
    private lateinit var adapter: BaodianPlantUi.PlantAdapter
    private lateinit var bookmarkActions: BaodianPlantUi.ArticleBookmarkActions

    /**
     * Stays null when the screen is opened through startWikiAll, which puts no parent type extra.
     */
    private var parentTypeKey: String? = null
    /**
     * Only the exact value "wiki" switches applyFilter to the wiki filter and wiki label; any
     * other value, or a missing extra, takes the care path.
     */
    private var moduleCode: String = "care"
    /**
     * Unfiltered result of the last successful load, kept so each search edit refilters locally
     * instead of calling the repository again.
     */
    private var allCategories: List<FlowerCategoryDto> = emptyList()
    private var searchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_baodian_plant_list)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), top = true)

        parentTypeKey = intent.getStringExtra(EXTRA_PARENT_TYPE_KEY)
        moduleCode = intent.getStringExtra(EXTRA_MODULE_CODE) ?: "care"
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        bookmarkActions = BaodianPlantUi.ArticleBookmarkActions(this, repo, this)
        adapter = BaodianPlantUi.PlantAdapter(
            layout = R.layout.item_plant_tile,
            items = emptyList(),
            onClick = { BaodianPlantUi.openArticle(this, this, repo, it) },
            bookmarkActions = bookmarkActions,
        )
        rv = findViewById(R.id.rv_plants)
        etSearch = findViewById(R.id.et_search)
        emptyPanel = findViewById(R.id.empty_panel)
        progress = findViewById(R.id.progress)
        tvCountHint = findViewById(R.id.tv_count_hint)

        rv.layoutManager = GridLayoutManager(this, 2)
        rv.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The field is written before applyFilter runs because applyFilter reads
                // searchQuery rather than taking it as an argument; a null sequence becomes an
                // empty query.
                searchQuery = s?.toString().orEmpty()
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        loadData()
    }

    override fun onResume() {
        super.onResume()
        // notifyDataSetChanged rebinds every visible row from the adapter's current items, with no
        // new request.
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun loadData() {
        lifecycleScope.launch {
            // The coroutine runs on the main thread, so it can touch views directly; the spinner
            // stays up until the suspending categories call returns.
            progress.visibility = View.VISIBLE
            when (val r = repo.categories(moduleCode)) {
                is NetworkResult.Success -> {
                    allCategories = r.data
                    applyFilter()
                }
                is NetworkResult.Failure -> Toast.makeText(this@BaodianPlantListActivity, r.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    private fun applyFilter() {
        // The wiki filter takes no parent type, so parentTypeKey has no effect in this branch.
        val filtered = if (moduleCode == "wiki") {
            BaodianPlantUi.filterWikiPlants(allCategories, searchQuery)
        } else {
            BaodianPlantUi.filterCarePlants(allCategories, parentTypeKey, searchQuery)
        }
        adapter.submit(filtered)
        val typeLabel = if (moduleCode == "wiki") {
            getString(R.string.baodian_wiki_all)
        } else {
            // A null key, or a key whose label lookup returns a blank string, falls back to the
            // generic all label.
            parentTypeKey?.let { CareParentTypeLabels.label(it) }.orEmpty().ifBlank { getString(R.string.plants_filter_all) }
        }
        // For example, a label and 5 matches fill the two format arguments; with 0 matches the
        // hint and grid are hidden and the empty panel is shown instead.
        tvCountHint.text = getString(R.string.baodian_type_hint, typeLabel, filtered.size)
        tvCountHint.visibility = if (filtered.isNotEmpty()) View.VISIBLE else View.GONE
        emptyPanel.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        rv.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val EXTRA_PARENT_TYPE_KEY = "parent_type_key"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MODULE_CODE = "module_code"

        /**
         * Always writes all three extras, so parentTypeKey is non-null on this path.
         */
        fun start(context: Context, parentTypeKey: String, title: String, moduleCode: String = "care") {
            context.startActivity(
                Intent(context, BaodianPlantListActivity::class.java)
                    .putExtra(EXTRA_PARENT_TYPE_KEY, parentTypeKey)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_MODULE_CODE, moduleCode),
            )
        }

        /**
         * Writes no parent type extra, so parentTypeKey stays null and moduleCode is "wiki".
         */
        fun startWikiAll(context: Context, title: String) {
            context.startActivity(
                Intent(context, BaodianPlantListActivity::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_MODULE_CODE, "wiki"),
            )
        }
    }
}
