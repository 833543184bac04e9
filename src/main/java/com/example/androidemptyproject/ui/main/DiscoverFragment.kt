/*
 * Shows the user's plants in one of several browse layouts, picked by the string resource read
 * into layoutStyle, with stats, search, filter chips or a side directory, an optional hero card
 * and side panel, and a care checklist. onViewCreated finds the views, builds the adapters and
 * then collects a combined flow of counts and plants from LocalDataRepository while the view is at
 * least STARTED. Each emission stores lastPlants, fills the stats, resubmits and refilters the
 * list, and rebuilds the secondary filter UI. Search text, selectedTag and selectedStatus are kept
 * in fields, and every change to them goes through refreshAdapterFilter. DirectoryAdapter draws
 * the status rail or tag directory and reports each pick back through a callback.
 */
package com.example.androidemptyproject.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.GardenLocalApi
import com.example.androidemptyproject.data.MockMorningCareApi
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.discover.DiscoverBrowseStyles
import com.example.androidemptyproject.ui.discover.DiscoverPlantAdapter
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.util.CareChecklistPrefs
import com.example.androidemptyproject.util.SystemBars

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

class DiscoverFragment : Fragment() {

    private lateinit var adapter: DiscoverPlantAdapter
    private lateinit var contentLoggedIn: View
    private lateinit var contentLoggedOut: View
    private lateinit var rv: RecyclerView
    private lateinit var emptyPlants: View
    private lateinit var etSearch: EditText
    private lateinit var localRepo: LocalDataRepository
    /**
     * Created only for checklist styles; in every other style it stays null, so each
     * gardenApi?.recordWater call does nothing.
     */
    private var gardenApi: GardenLocalApi? = null
    /**
     * These three are nullable because not every layout holds them; the code that uses them
     * returns early or skips the work when they are missing.
     */
    private var chipRow: LinearLayout? = null
    private var rvL2: RecyclerView? = null
    private var heroRoot: View? = null

    /**
     * Null means no filter. In chip mode it holds a zone name, and in directory mode it holds a
     * tag.
     */
    private var selectedTag: String? = null
    /**
     * Null means all statuses; otherwise it is one of "healthy", "dormant" or "sick", the codes
     * used by the rail and the status chips.
     */
    private var selectedStatus: String? = null

    /**
     * One instance serves both the status rail and the tag directory; whichever submit call ran
     * last decides the rows and the pick callback.
     */
    private val l2Adapter = DirectoryAdapter()
    private var searchQuery: String = ""

    /**
     * Read when login succeeds; if it is true, it is cleared first so the add screen opens only
     * once.
     */
    private var pendingAddAfterLogin = false

    /**
     * Formats the last care time as month/day without leading zeros, so 5 March shows as "3/5".
     */
    private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)

    /**
     * Read once in onViewCreated; visibility, layout manager, filter UI and checklist behaviour
     * all branch on this value.
     */
    private lateinit var layoutStyle: String
    /**
     * Latest plant list from the repository flow; it stays empty until the first emission, so the
     * hero, chip counts and checklist progress show nothing or zero before then.
     */
    private var lastPlants: List<PlantEntity> = emptyList()

    /**
     * Registered in a property initializer so registration happens while the fragment is being
     * created, before it starts, as the Activity Result API requires.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK &&
                result.data?.getBooleanExtra("extra_login_success", false) == true
            ) {
                refreshLoginUi()
                if (pendingAddAfterLogin) {
                    pendingAddAfterLogin = false
                    openAddPlant()
                }
            } else {
                refreshLoginUi()
            }
        }

    /**
     * The result is ignored; the list changes only through the observed repository flows.
     */
    private val addLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_discover, container, false)

    /**
     * The order matters: the repository and style come first, then the view lookups, then the
     * adapter, and the flow collection last, because its callbacks use all of them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)

        localRepo = LocalDataRepository(requireContext())
        layoutStyle = getString(R.string.plants_layout_style)
        if (DiscoverBrowseStyles.useChecklist(layoutStyle)) {
            gardenApi = GardenLocalApi(requireContext())
        }

        contentLoggedIn = view.findViewById(R.id.content_logged_in)
        contentLoggedOut = view.findViewById(R.id.content_logged_out)
        rv = view.findViewById(R.id.rv_plants)
        emptyPlants = view.findViewById(R.id.empty_plants)
        chipRow = view.findViewById(R.id.chip_filter_row)
        etSearch = view.findViewById(R.id.et_search)
        rvL2 = view.findViewById(R.id.rv_l2)
        heroRoot = view.findViewById(R.id.hero_focus_root)

        // The adapter gets the style, its row layout, a row click that opens the detail screen,
        // and a checklist callback only for checklist styles; other styles pass null.
        val itemLayout = DiscoverBrowseStyles.itemLayout(layoutStyle)
        adapter = DiscoverPlantAdapter(
            layoutStyle,
            itemLayout,
            { plantId ->
                startActivity(PlantDetailActivity.intent(requireContext(), plantId))
            },
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) ({ plant: PlantEntity, checked: Boolean ->
                CareChecklistPrefs.setChecked(plant.id, checked)
                // Any toggle saves the flag, but only checking records a watering; unchecking just
                // clears the flag.
                if (checked) {
                    lifecycleScope.launch {
                        gardenApi?.recordWater(plant.id)
                    }
                }
                // Runs at once after the flag is saved, so the progress label does not wait for
                // the next flow emission.
                updateChecklistProgress()
            }) else {
                null
            }
        )
        rv.adapter = adapter
        rvL2?.adapter = l2Adapter
        rvL2?.layoutManager = LinearLayoutManager(requireContext())

        // Must run after rv is found, because it sets rv's layout manager.
        applyRecyclerLayout()
        bindChrome(view)

        view.findViewById<View>(R.id.btn_add_plants_fab).setOnClickListener { onAddClick() }
        view.findViewById<TextView>(R.id.btn_primary)?.setOnClickListener { goLogin() }
        view.findViewById<TextView>(R.id.btn_add_empty)?.setOnClickListener { openAddPlant() }
        view.findViewById<View>(R.id.btn_batch_water)?.setOnClickListener { batchMarkWatered() }

        // Each keystroke trims the text and refilters, so "  rose " searches the same as "rose".
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString().orEmpty().trim()
                refreshAdapterFilter()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Seeding runs alongside the collection below with no ordering between them; if it writes
        // rows, the observed flows emit again and the list updates.
        viewLifecycleOwner.lifecycleScope.launch {
            MockMorningCareApi(requireContext()).ensureSeeded()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view falls below STARTED and restarts when it returns, so
            // the screen gets fresh values after coming back.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The inner combine packs the four counts into [total, healthy, dormant, sick].
                // The outer combine emits only after all three sources have emitted once, then
                // again on any change. The log counts are dropped but still cause a new emission
                // when they change.
                combine(
                    combine(
                        localRepo.observePlantCount(),
                        localRepo.observeHealthyCount(),
                        localRepo.observeDormantCount(),
                        localRepo.observeSickCount()
                    ) { t, h, d, s -> intArrayOf(t, h, d, s) },
                    localRepo.observePlants(),
                    localRepo.observeLogCounts()
                ) { stats, plants, _ ->
                    PlantUiState(
                        total = stats[0],
                        healthy = stats[1],
                        dormant = stats[2],
                        sick = stats[3],
                        plants = plants
                    )
                }.collect { ui ->
                    // lastPlants must be updated before bindStats, refreshAdapterFilter and
                    // refreshSecondaryUi. The hero pick, chip counts and checklist progress all
                    // read it.
                    lastPlants = ui.plants
                    bindStats(view, ui)
                    adapter.submit(ui.plants)
                    refreshAdapterFilter()
                    refreshSecondaryUi(view, ui)
                }
            }
        }

        refreshLoginUi()
    }

    /**
     * Checklist flags live in CareChecklistPrefs and not in the observed flows, so on return the
     * whole list is rebound and the progress is counted again.
     */
    override fun onResume() {
        super.onResume()
        refreshLoginUi()
        if (DiscoverBrowseStyles.useChecklist(layoutStyle)) {
            adapter.notifyDataSetChanged()
            updateChecklistProgress()
        }
    }

    /**
     * Sets which parts of the screen exist for this style. For example, a status-rail or
     * tag-directory style hides the chip scroll and shows rvL2, while a checklist style hides the
     * chips but shows the progress label and the batch button.
     */
    private fun bindChrome(view: View) {
        view.findViewById<View>(R.id.row_stats)?.visibility =
            if (DiscoverBrowseStyles.showLinearStats(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.panel_stats_grid)?.visibility =
            if (DiscoverBrowseStyles.showStatsGrid(layoutStyle)) View.VISIBLE else View.GONE

        // The view toggle and sort buttons are hidden in every style.
        view.findViewById<View>(R.id.btn_view_list)?.visibility = View.GONE
        view.findViewById<View>(R.id.btn_view_grid)?.visibility = View.GONE
        view.findViewById<View>(R.id.btn_sort)?.visibility = View.GONE

        val sidebarL2 = DiscoverBrowseStyles.useStatusRailL2(layoutStyle) ||
            DiscoverBrowseStyles.useTagDirectoryL2(layoutStyle)
        view.findViewById<View>(R.id.chip_filter_scroll)?.visibility =
            if (!sidebarL2 && !DiscoverBrowseStyles.useChecklist(layoutStyle)) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.search_tool_row)?.visibility =
            if (layoutStyle == "notebook_index") View.GONE else View.VISIBLE

        view.findViewById<View>(R.id.tv_plants_count)?.visibility =
            if (DiscoverBrowseStyles.showPlantsCountLine(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_overdue_hint)?.visibility =
            if (DiscoverBrowseStyles.showOverdueLine(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_checklist_progress)?.visibility =
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btn_batch_water)?.visibility =
            if (DiscoverBrowseStyles.useChecklist(layoutStyle)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_timeline_hint)?.visibility =
            if (layoutStyle == "timeline_care") View.VISIBLE else View.GONE

        heroRoot?.visibility =
            if (DiscoverBrowseStyles.useHeroFocus(layoutStyle)) View.VISIBLE else View.GONE
        rvL2?.visibility = if (sidebarL2) View.VISIBLE else View.GONE
    }

    /**
     * A non-null span gives a grid with that many columns, for example 2 for two per row; null
     * gives a single-column list.
     */
    private fun applyRecyclerLayout() {
        val span = DiscoverBrowseStyles.gridSpan(layoutStyle)
        rv.layoutManager = if (span != null) {
            GridLayoutManager(requireContext(), span)
        } else {
            LinearLayoutManager(requireContext())
        }
    }

    /**
     * Runs the adapter filter with the current search, tag, status and hero id, then swaps the
     * list for the empty view when nothing matches. It is the one path every filter change takes.
     */
    private fun refreshAdapterFilter() {
        val heroId = heroPlantId()
        adapter.filter(searchQuery, selectedTag, selectedStatus, heroId)
        val empty = adapter.visibleCount() == 0
        emptyPlants.visibility = if (empty) View.VISIBLE else View.GONE
        rv.visibility = if (empty) View.GONE else View.VISIBLE
        if (DiscoverBrowseStyles.useHeroFocus(layoutStyle)) {
            bindHero(heroId)
        }
    }

    /**
     * The hero is the first pinned plant, or the first plant if none is pinned. For [A, B pinned,
     * C pinned] it is B. It is null when the style has no hero or the list is empty.
     */
    private fun heroPlantId(): Long? {
        if (!DiscoverBrowseStyles.useHeroFocus(layoutStyle)) return null
        val pinned = lastPlants.firstOrNull { it.pinned }
        return (pinned ?: lastPlants.firstOrNull())?.id
    }

    /**
     * Hides the card when there is no hero. If the id is missing from lastPlants, it returns
     * without changing the card.
     */
    private fun bindHero(heroId: Long?) {
        val root = heroRoot ?: return
        if (heroId == null) {
            root.visibility = View.GONE
            return
        }
        val plant = lastPlants.firstOrNull { it.id == heroId } ?: return
        root.visibility = View.VISIBLE
        val cover = root.findViewById<ImageView>(R.id.hero_cover)
        root.findViewById<TextView>(R.id.hero_name).text = plant.name
        // A time of zero or less counts as never cared for.
        root.findViewById<TextView>(R.id.hero_meta).text = if (plant.lastCareAt > 0L) {
            getString(R.string.plants_last_care_fmt, dateFmt.format(Date(plant.lastCareAt)))
        } else {
            getString(R.string.plants_never_cared)
        }
        // With no cover, the image is cleared and the rounded field drawable is shown as
        // background.
        if (!plant.coverUri.isNullOrEmpty()) {
            cover.load(plant.coverUri) {
                crossfade(true)
                placeholder(R.drawable.bg_field_rounded)
            }
        } else {
            cover.setImageDrawable(null)
            cover.setBackgroundResource(R.drawable.bg_field_rounded)
        }
        // The click listener is replaced on each bind, so it always opens the plant shown now.
        root.setOnClickListener {
            startActivity(PlantDetailActivity.intent(requireContext(), plant.id))
        }
    }

    /**
     * Every lookup is null-safe, so a layout without a given stat view just skips it. One overdue
     * count feeds both the overdue line and the timeline hint.
     */
    private fun bindStats(view: View, ui: PlantUiState) {
        listOf(
            R.id.tv_stat_total to ui.total,
            R.id.tv_stat_healthy to ui.healthy,
            R.id.tv_stat_dormant to ui.dormant,
            R.id.tv_stat_sick to ui.sick
        ).forEach { (id, count) ->
            view.findViewById<TextView>(id)?.text = count.toString()
        }
        view.findViewById<TextView>(R.id.tv_plants_count)?.text =
            getString(R.string.plants_count_line, ui.total)
        val overdue = DiscoverPlantAdapter.overdueCount(ui.plants)
        view.findViewById<TextView>(R.id.tv_overdue_hint)?.text =
            getString(R.string.plants_overdue_line, overdue)
        view.findViewById<TextView>(R.id.tv_timeline_hint)?.text =
            getString(R.string.plants_timeline_hint, overdue)
        updateChecklistProgress()
    }

    /**
     * Returns if the view is gone or has no label. Only plants in lastPlants are counted, so flags
     * of removed plants do not count: 2 checked out of 5 plants gives done 2, total 5.
     */
    private fun updateChecklistProgress() {
        val label = view?.findViewById<TextView>(R.id.tv_checklist_progress) ?: return
        if (!DiscoverBrowseStyles.useChecklist(layoutStyle)) return
        val done = lastPlants.count { CareChecklistPrefs.isChecked(it.id) }
        label.text = getString(R.string.plants_checklist_progress, done, lastPlants.size)
    }

    /**
     * Only the first matching style runs: status rail, then tag directory, then status chips, with
     * tag chips as the default.
     */
    private fun refreshSecondaryUi(view: View, ui: PlantUiState) {
        when {
            DiscoverBrowseStyles.useStatusRailL2(layoutStyle) -> rebuildStatusRail(ui)
            DiscoverBrowseStyles.useTagDirectoryL2(layoutStyle) -> rebuildTagDirectory(ui.plants)
            DiscoverBrowseStyles.useStatusChips(layoutStyle) -> rebuildStatusChips()
            else -> rebuildTagChips()
        }
        bindSidePanel(view, ui.plants)
    }

    /**
     * The panel shows only in "split_status_rail". It picks a plant the same way the hero does,
     * using the plants passed in.
     */
    private fun bindSidePanel(view: View, plants: List<PlantEntity>) {
        val panel = view.findViewById<View>(R.id.panel_side) ?: return
        if (layoutStyle != "split_status_rail") {
            panel.visibility = View.GONE
            return
        }
        panel.visibility = View.VISIBLE
        val pick = plants.firstOrNull { it.pinned } ?: plants.firstOrNull()
        val title = view.findViewById<TextView>(R.id.tv_panel_title)
        val meta = view.findViewById<TextView>(R.id.tv_panel_meta)
        val cover = view.findViewById<ImageView>(R.id.iv_panel_cover)
        if (pick == null) {
            title?.text = getString(R.string.plants_panel_empty)
            meta?.text = ""
            cover?.setImageDrawable(null)
            return
        }
        title?.text = pick.name
        meta?.text = PlantDisplayHelper.statusLabel(requireContext(), pick.status)
        // A null or empty cover URI falls through to load(null), so any previous image is
        // replaced.
        pick.coverUri?.takeIf { it.isNotEmpty() }?.let { uri ->
            cover?.load(uri) {
                crossfade(true)
                placeholder(R.drawable.bg_field_rounded)
            }
        } ?: cover?.load(null)
        panel.setOnClickListener {
            startActivity(PlantDetailActivity.intent(requireContext(), pick.id))
        }
    }

    /**
     * Counts come from the ui snapshot and are not recomputed here. A pick stores the status,
     * rebuilds the rail from the same snapshot so the highlight moves, then refilters.
     */
    private fun rebuildStatusRail(ui: PlantUiState) {
        val items = listOf(
            DirectoryItem(getString(R.string.plants_filter_all), ui.total, null),
            DirectoryItem(getString(R.string.stat_healthy), ui.healthy, "healthy"),
            DirectoryItem(getString(R.string.stat_dormant), ui.dormant, "dormant"),
            DirectoryItem(getString(R.string.stat_sick), ui.sick, "sick")
        )
        l2Adapter.submit(items, selectedStatus) { status ->
            selectedStatus = status
            rebuildStatusRail(ui)
            refreshAdapterFilter()
        }
    }

    /**
     * Counts each tag across all plants. For tags [a, b] and [a] this gives All(2), a(2), b(1).
     * The sort is by count, largest first, and ties keep first-seen order because the map keeps
     * insertion order and the sort is stable.
     */
    private fun rebuildTagDirectory(plants: List<PlantEntity>) {
        val counts = mutableMapOf<String, Int>()
        plants.flatMap { it.tagList() }.forEach { tag ->
            counts[tag] = (counts[tag] ?: 0) + 1
        }
        val items = mutableListOf(
            DirectoryItem(getString(R.string.plants_filter_all), plants.size, null)
        )
        counts.entries.sortedByDescending { it.value }.forEach { (tag, n) ->
            items.add(
                DirectoryItem(
                    getString(R.string.plants_tag_count, tag, n),
                    n,
                    tag
                )
            )
        }
        // A pick stores the tag, rebuilds from the same plants so the highlight moves, and
        // refilters.
        l2Adapter.submitTag(items, selectedTag) { tag ->
            selectedTag = tag
            rebuildTagDirectory(plants)
            refreshAdapterFilter()
        }
    }

    /**
     * Rebuilt from scratch on every pick; removeAllViews first stops chips piling up. The All chip
     * carries a null code, so it is selected when no status is set.
     */
    private fun rebuildStatusChips() {
        val row = chipRow ?: return
        row.removeAllViews()
        val defs = listOf(
            null to getString(R.string.plants_filter_all),
            "healthy" to getString(R.string.stat_healthy),
            "dormant" to getString(R.string.stat_dormant),
            "sick" to getString(R.string.stat_sick)
        )
        defs.forEach { (code, label) ->
            val sel = selectedStatus == code || (code == null && selectedStatus == null)
            addChipTo(row, label, sel) {
                selectedStatus = code
                rebuildStatusChips()
                refreshAdapterFilter()
            }
        }
    }

    /**
     * Chips are the All label plus the default zone names, each with a count matched against
     * zoneName. With 3 plants, 2 of them in zone X, the chips read "All(3)" and "X(2)". Picking
     * All stores null, and a null selection is mapped back to the All label for highlighting.
     */
    private fun rebuildTagChips() {
        val row = chipRow ?: return
        row.removeAllViews()
        val tags = listOf(getString(R.string.plants_filter_all)) + MockMorningCareApi.DEFAULT_ZONES
        tags.forEach { tag ->
            val count = if (tag == getString(R.string.plants_filter_all)) {
                lastPlants.size
            } else {
                lastPlants.count { it.zoneName == tag }
            }
            val sel = (selectedTag ?: getString(R.string.plants_filter_all)) == tag
            addChipTo(row, "$tag($count)", sel) {
                selectedTag = if (tag == getString(R.string.plants_filter_all)) null else tag
                rebuildTagChips()
                refreshAdapterFilter()
            }
        }
    }

    /**
     * Padding, margin and stroke are raw pixel values. Selection changes the fill, stroke and text
     * colours only.
     */
    private fun addChipTo(row: LinearLayout, label: String, selected: Boolean, onClick: () -> Unit) {
        val ctx = requireContext()
        val chip = TextView(ctx).apply {
            text = label
            textSize = 13f
            setPadding(24, 12, 24, 12)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 8 }
            background = GradientDrawable().apply {
                cornerRadius = 32f
                setColor(ContextCompat.getColor(ctx, if (selected) R.color.chip_bg_selected else R.color.white))
                setStroke(2, ContextCompat.getColor(ctx, if (selected) R.color.brand_primary else R.color.hairline_divider))
            }
            setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.brand_primary else R.color.text_dark))
            setOnClickListener { onClick() }
        }
        row.addView(chip)
    }

    /**
     * Shows the logged-in content and the add button; it is called on creation, on resume and
     * after every login result.
     */
    private fun refreshLoginUi() {
        contentLoggedIn.visibility = View.VISIBLE
        contentLoggedOut.visibility = View.GONE
        view?.findViewById<View>(R.id.btn_add_plants_fab)?.visibility = View.VISIBLE
    }

    /**
     * With no plants it shows the empty-title toast. Otherwise it records a watering for each
     * plant in lastPlants one after another, then shows the done toast.
     */
    private fun batchMarkWatered() {
        if (lastPlants.isEmpty()) {
            Toast.makeText(requireContext(), R.string.plants_empty_title, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            lastPlants.forEach { plant ->
                gardenApi?.recordWater(plant.id)
            }
            Toast.makeText(requireContext(), R.string.care_batch_water_done, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onAddClick() {
        openAddPlant()
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun openAddPlant() {
        addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
    }

    /**
     * One snapshot from the combined flow: the four counts plus the plant list they describe.
     */
    internal data class PlantUiState(
        val total: Int,
        val healthy: Int,
        val dormant: Int,
        val sick: Int,
        val plants: List<PlantEntity>
    )

    /**
     * A null code stands for the All row; picking it clears the filter.
     */
    private data class DirectoryItem(val label: String, val count: Int, val code: String?)

    /**
     * Plain list adapter for the side directory. The selected code and the pick callback are
     * replaced on every submit.
     */
    private class DirectoryAdapter : RecyclerView.Adapter<DirectoryAdapter.VH>() {
        private var items: List<DirectoryItem> = emptyList()
        private var selected: String? = null
        private var tagMode = false
        private var onPick: ((String?) -> Unit)? = null

        /**
         * Replaces the rows, selection and callback, then rebinds every row.
         */
        fun submit(list: List<DirectoryItem>, selectedStatus: String?, onPick: (String?) -> Unit) {
            items = list
            selected = selectedStatus
            tagMode = false
            this.onPick = onPick
            notifyDataSetChanged()
        }

        fun submitTag(list: List<DirectoryItem>, selectedTag: String?, onPick: (String?) -> Unit) {
            items = list
            selected = selectedTag
            tagMode = true
            this.onPick = onPick
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_table_row, parent, false)
            return VH(v)
        }

        /**
         * The row whose code equals the selection is highlighted; the others are dimmed to 0.72
         * alpha on the card background.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.label
            holder.meta.text = "${item.count}"
            val sel = item.code == selected || (item.code == null && selected == null)
            holder.itemView.alpha = if (sel) 1f else 0.72f
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (sel) R.color.chip_bg_selected else R.color.card_background
                )
            )
            // Hands the row's code back; the fragment's callback then stores it, rebuilds and
            // refilters.
            holder.itemView.setOnClickListener { onPick?.invoke(item.code) }
        }

        override fun getItemCount(): Int = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val meta: TextView = v.findViewById(R.id.tv_meta)
        }
    }
}
