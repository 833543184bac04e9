/*
 * Shows a two-mode home screen: a patrol panel where each plant in one garden zone gets a care
 * action and the whole zone is submitted as a morning batch, and a diary panel that lists either
 * remote articles or local diaries. Zones, plants, formulas and batch logs are combined into one
 * flow. Each emission refreshes the cached lists, repairs the selected zone and formula, and
 * rebuilds the chips and the patrol list. Per-plant choices live in patrolActions, which
 * PatrolAdapter reads and updates through a callback and the submit button reads. In diary mode,
 * subTab decides whether loadFeed rebinds the cached diaries or fetches articles.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.MockMorningCareApi
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.FertilizerFormulaEntity
import com.example.androidemptyproject.data.local.GardenZoneEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.home.HomeDiaryUi
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 首页：鲜花养护看板。
 */
class HomeFragment : Fragment() {

    /**
     * Carries the four combined flow values in one object so the collector can destructure them
     * into zones, plants, formulas and logs.
     */
    data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    /**
     * Used only by loadFeed, for the two article sub tabs.
     */
    private val repo = FlowerBaodianRepository()
    /**
     * Holds the article list from the last successful fetch whose sub tab was still selected when
     * the fetch finished.
     */
    private var feedSource: List<FlowerArticleDto> = emptyList()
    /**
     * Assigned in onViewCreated before any coroutine that reads it is launched; reading it earlier
     * throws.
     */
    private lateinit var localRepo: LocalDataRepository
    private lateinit var morningApi: MockMorningCareApi
    private lateinit var progressApi: ProgressBar

    /**
     * applyMode reads this flag, so the patrol panel is shown first.
     */
    private var isPatrolMode = true

    // 状态模式数据表
    private var allZones: List<GardenZoneEntity> = emptyList()
    /**
     * Last emitted plant list; the submit button, the zone chip counts and the patrol list each
     * filter it by zoneName against selectedZone.
     */
    private var allPlants: List<PlantEntity> = emptyList()
    private var allFormulas: List<FertilizerFormulaEntity> = emptyList()

    /**
     * Kept only while the zone list contains it; when a non-empty zone list lacks this name, the
     * collector replaces it with the first zone's name.
     */
    private var selectedZone: String = "南阳台"
    /**
     * Repaired the same way against the formula list; it is read only when a batch is submitted
     * and when formula chips are drawn.
     */
    private var selectedFormulaName: String = "花多多1号均衡肥"
    /**
     * Never cleared, so choices survive zone switches and list rebuilds; submit reads only the
     * entries for the current zone's plants.
     */
    private val patrolActions = mutableMapOf<Long, String>() // plantId to action code
    /**
     * Shared with DiaryAdapter, so batch reports and diary rows use the same pattern in the
     * default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    private lateinit var rv: RecyclerView
    private lateinit var tvGalleryEmpty: TextView
    /**
     * Index into the sub tab labels built below; 2 is the gallery of local diaries, which is shown
     * first and needs no network.
     */
    private var subTab = 2
    /**
     * Cached so that loadFeed can rebind the gallery synchronously without querying again.
     */
    private var latestDiaries: List<DiaryEntity> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        HomeDiaryUi.applyShell(view, getString(R.string.home_diary_layout))

        // These must be assigned before the collectors below start, because their flows are read
        // inside them.
        localRepo = LocalDataRepository(requireContext())
        morningApi = MockMorningCareApi(requireContext())
        progressApi = view.findViewById(R.id.progress_morning_api)

        val patrolContainer = view.findViewById<View>(R.id.patrol_panel_container)
        val diaryContainer = view.findViewById<View>(R.id.diary_panel_container)
        val btnPatrol = view.findViewById<TextView>(R.id.btn_mode_patrol)
        val btnDiary = view.findViewById<TextView>(R.id.btn_mode_diary)
        val fab = view.findViewById<FloatingActionButton>(R.id.fab_compose)

        // --- 顶部沉浸分段切换按钮绑定 ---
        btnPatrol.setOnClickListener {
            isPatrolMode = true
            applyMode(patrolContainer, diaryContainer, fab, btnPatrol, btnDiary)
        }
        // Opening the diary panel also reloads it, so it matches whichever sub tab is currently
        // selected.
        btnDiary.setOnClickListener {
            isPatrolMode = false
            applyMode(patrolContainer, diaryContainer, fab, btnPatrol, btnDiary)
            loadFeed()
        }
        // Applies the starting mode once; until then both panels keep the visibility set in the
        // layout.
        applyMode(patrolContainer, diaryContainer, fab, btnPatrol, btnDiary)

        // --- 巡检模式：养护巡检与智能算账台绑定 ---
        val todayTerm = SolarTermTips.currentTerm()
        view.findViewById<TextView>(R.id.tv_morning_solar).text = "今晨节气 · ${todayTerm.name}晨浇建议"
        view.findViewById<TextView>(R.id.tv_morning_tip).text = "建议 7:00~9:00 避开强光浇透，${todayTerm.flowerQuote}"

        val chipZones = view.findViewById<ChipGroup>(R.id.chip_patrol_zones)
        val chipFormulas = view.findViewById<ChipGroup>(R.id.chip_patrol_formulas)
        val rvPatrol = view.findViewById<RecyclerView>(R.id.rv_patrol_plants)
        val tvBatchReport = view.findViewById<TextView>(R.id.tv_batch_report)
        val btnSubmit = view.findViewById<View>(R.id.btn_submit_batch)

        // Nested scrolling is turned off so that scroll gestures are not handled by this list
        // itself.
        rvPatrol.layoutManager = LinearLayoutManager(requireContext())
        rvPatrol.isNestedScrollingEnabled = false

        // Sends only the plants of the selected zone, and any plant without a stored action
        // defaults to "water"; for plants 3 and 7 with patrolActions {7: "skip"}, the map sent is
        // {3: "water", 7: "skip"}.
        btnSubmit.setOnClickListener {
            val zonePlants = allPlants.filter { it.zoneName == selectedZone }
            // An empty zone sends no request and only shows a hint.
            if (zonePlants.isEmpty()) {
                Toast.makeText(requireContext(), "该区域暂无盆栽，可去花盆页添加", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val actionsMap = zonePlants.associate { plant ->
                plant.id to (patrolActions[plant.id] ?: "water")
            }
            // Runs in the view's lifecycle scope; the progress bar is shown only while
            // submitMorningBatch is suspended.
            viewLifecycleOwner.lifecycleScope.launch {
                progressApi.visibility = View.VISIBLE
                val result = morningApi.submitMorningBatch(selectedZone, actionsMap, selectedFormulaName)
                progressApi.visibility = View.GONE
                tvBatchReport.visibility = View.VISIBLE
                tvBatchReport.text = "今日晨浇手账战报：\n${result.summary} · 配方：${result.formulaName}"
                Toast.makeText(requireContext(), "晨浇批次已结算并写入养护记录", Toast.LENGTH_SHORT).show()
            }
        }

        // Launched on its own so that the observing collector below starts without waiting for
        // seeding.
        viewLifecycleOwner.lifecycleScope.launch {
            morningApi.ensureSeeded()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while the view is at least STARTED, stops on STOP and starts again
            // on the next START.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only after all four flows have emitted at least once, then again
                // on every change, always with the latest value of each.
                combine(
                    morningApi.observeZones(),
                    localRepo.observePlants(),
                    morningApi.observeFormulas(),
                    morningApi.observeBatchLogs()
                ) { zones, plants, formulas, logs ->
                    Quad(zones, plants, formulas, logs)
                }.collect { (zones, plants, formulas, logs) ->
                    allZones = zones
                    allPlants = plants
                    allFormulas = formulas

                    // The selection is repaired before the chips are rebuilt, so the checked chip
                    // and the patrol list always match a zone that exists.
                    if (zones.isNotEmpty() && selectedZone !in zones.map { it.name }) {
                        selectedZone = zones.first().name
                    }
                    if (formulas.isNotEmpty() && selectedFormulaName !in formulas.map { it.name }) {
                        selectedFormulaName = formulas.first().name
                    }

                    // Chips and list are rebuilt after the cached lists are replaced; this keeps
                    // the zone counts and the filtering in step with the same emission.
                    bindZoneChips(chipZones, rvPatrol)
                    bindFormulaChips(chipFormulas)
                    refreshPatrolList(rvPatrol)

                    // Shows the first log in the list; this replaces any report text written by an
                    // earlier submit.
                    logs.firstOrNull()?.let { log ->
                        tvBatchReport.visibility = View.VISIBLE
                        tvBatchReport.text = "最近晨浇战报：${log.summary} · ${dateFormat.format(Date(log.createdAt))}"
                    }
                }
            }
        }

        // --- 日记模式：图库与随笔 RecyclerView 绑定 ---
        rv = view.findViewById(R.id.rv_feed)
        tvGalleryEmpty = view.findViewById(R.id.tv_gallery_empty)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val subRow = view.findViewById<LinearLayout>(R.id.sub_tab_row)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.isNestedScrollingEnabled = false
        swipe.setColorSchemeResources(R.color.brand_primary)

        // The list order fixes the sub tab indices: 0 and 1 are article tabs and 2 is the gallery,
        // matching subTab.
        val labels = listOf(R.string.diary_sub_tab_square, R.string.diary_sub_tab_circle, R.string.diary_sub_tab_gallery)
        labels.forEachIndexed { index, stringRes ->
            val tv = TextView(requireContext()).apply {
                text = getString(stringRes)
                textSize = 14f
                setPadding(20, 10, 20, 10)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = resources.getDimensionPixelSize(R.dimen.space_sm) }
                // Selecting a tab restyles every label and reloads its content.
                setOnClickListener {
                    subTab = index
                    refreshSubTabStyle(subRow)
                    loadFeed()
                }
            }
            subRow.addView(tv)
        }
        refreshSubTabStyle(subRow)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // New diaries are always cached but bound only while the gallery tab is active, so
                // an article list on screen is not replaced.
                localRepo.observeDiaries().collect { diaries ->
                    latestDiaries = diaries
                    if (subTab == 2) bindDiaryList(diaries)
                }
            }
        }
        // The refresh spinner stops through onDone; for the gallery this happens at once, and for
        // articles after the request ends.
        swipe.setOnRefreshListener { loadFeed { swipe.isRefreshing = false } }
        fab.setOnClickListener {
            startActivity(Intent(requireContext(), WriteDiaryActivity::class.java))
        }
    }

    /**
     * Switches both panels and the compose button from isPatrolMode alone, and restyles both
     * toggle buttons so exactly one looks selected; the button is visible only in diary mode.
     */
    private fun applyMode(
        patrolContainer: View,
        diaryContainer: View,
        fab: FloatingActionButton,
        btnPatrol: TextView,
        btnDiary: TextView
    ) {
        patrolContainer.visibility = if (isPatrolMode) View.VISIBLE else View.GONE
        diaryContainer.visibility = if (isPatrolMode) View.GONE else View.VISIBLE
        fab.visibility = if (isPatrolMode) View.GONE else View.VISIBLE

        // A resource id of 0 removes the background from the unselected button.
        btnPatrol.setBackgroundResource(if (isPatrolMode) R.drawable.bg_chip_selected else 0)
        btnPatrol.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isPatrolMode) R.color.leaf_dark else R.color.ink_muted
            )
        )
        btnPatrol.paint.isFakeBoldText = isPatrolMode

        btnDiary.setBackgroundResource(if (!isPatrolMode) R.drawable.bg_chip_selected else 0)
        btnDiary.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (!isPatrolMode) R.color.leaf_dark else R.color.ink_muted
            )
        )
        btnDiary.paint.isFakeBoldText = !isPatrolMode
    }

    /**
     * Fills in "water" for plants not seen before, so the chips shown and the submitted map agree.
     * A new adapter is created on every call, and it receives the same map instance, so it always
     * reads the current choices.
     */
    private fun refreshPatrolList(rvPatrol: RecyclerView) {
        val zonePlants = allPlants.filter { it.zoneName == selectedZone }
        zonePlants.forEach { if (!patrolActions.containsKey(it.id)) patrolActions[it.id] = "water" }
        rvPatrol.adapter = PatrolAdapter(zonePlants, patrolActions) { plantId, actionId ->
            patrolActions[plantId] = actionId
        }
    }

    /**
     * Rebuilds every zone chip from allZones, with a label of the form name plus plant count, such
     * as "name (2)" for a zone holding two plants. A click stores the zone, redraws the chips so
     * only that one is checked, and rebuilds the patrol list.
     */
    private fun bindZoneChips(container: ChipGroup, rvPatrol: RecyclerView) {
        container.removeAllViews()
        allZones.forEach { zone ->
            val count = allPlants.count { it.zoneName == zone.name }
            val chip = Chip(requireContext()).apply {
                text = "${zone.name} ($count)"
                isCheckable = true
                isChecked = selectedZone == zone.name
                setOnClickListener {
                    selectedZone = zone.name
                    bindZoneChips(container, rvPatrol)
                    refreshPatrolList(rvPatrol)
                }
            }
            container.addView(chip)
        }
    }

    /**
     * Rebuilds the formula chips with labels of the form "name (1:ratioDenominator)", such as
     * "(1:1000)" for a denominator of 1000. A click only redraws the chips, because the formula is
     * read only at submit time.
     */
    private fun bindFormulaChips(container: ChipGroup) {
        container.removeAllViews()
        allFormulas.forEach { formula ->
            val chip = Chip(requireContext()).apply {
                text = "${formula.name} (1:${formula.ratioDenominator})"
                isCheckable = true
                isChecked = selectedFormulaName == formula.name
                setOnClickListener {
                    selectedFormulaName = formula.name
                    bindFormulaChips(container)
                }
            }
            container.addView(chip)
        }
    }

    /**
     * Casts every child to TextView, so the row must contain only the labels added in
     * onViewCreated.
     */
    private fun refreshSubTabStyle(row: LinearLayout) {
        for (i in 0 until row.childCount) {
            val tv = row.getChildAt(i) as TextView
            val on = i == subTab
            tv.setBackgroundResource(if (on) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline)
            tv.setTextColor(ContextCompat.getColor(requireContext(), if (on) R.color.leaf else R.color.ink_muted))
            tv.paint.isFakeBoldText = false
        }
    }

    /**
     * The gallery tab rebinds latestDiaries and calls onDone synchronously. Other tabs fetch 30
     * articles for the module that HomeDiaryUi maps the tab to, and call onDone when the request
     * has finished.
     */
    private fun loadFeed(onDone: (() -> Unit)? = null) {
        if (subTab == 2) {
            bindDiaryList(latestDiaries)
            onDone?.invoke()
            return
        }
        tvGalleryEmpty.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            // The tab is captured before the suspending call, so the result can be matched against
            // the tab that asked for it.
            val tab = subTab
            when (val r = repo.articles(HomeDiaryUi.feedModuleForSubTab(tab), size = 30)) {
                // A sub tab picked while the request ran keeps its own list.
                is NetworkResult.Success -> if (tab == subTab) {
                    feedSource = r.data.items
                    rv.visibility = View.VISIBLE
                    rv.adapter = FeedAdapter(feedSource) { id ->
                        ArticleDetailActivity.start(requireContext(), id)
                    }
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), r.message, Toast.LENGTH_SHORT).show()
            }
            // Called after both success and failure, including a success that was dropped because
            // the tab changed.
            onDone?.invoke()
        }
    }

    /**
     * An empty list hides the RecyclerView, removes its adapter and shows the empty label instead.
     */
    fun bindDiaryList(diaries: List<DiaryEntity>) {
        if (diaries.isEmpty()) {
            tvGalleryEmpty.visibility = View.VISIBLE
            rv.visibility = View.GONE
            rv.adapter = null
            return
        }
        tvGalleryEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        rv.adapter = DiaryAdapter(diaries, dateFormat) { diary ->
            DiaryDetailActivity.start(requireContext(), diary.id)
        }
    }

    /**
     * Passes the clicked article's id to onClick, which opens the article detail screen.
     */
    private class FeedAdapter(
        private val items: List<FlowerArticleDto>,
        private val onClick: (Int) -> Unit,
    ) : RecyclerView.Adapter<FeedAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = itemView.findViewById(R.id.tv_title)
            /**
             * These views are optional, so binding skips them when the card layout does not
             * contain them.
             */
            val cover: ImageView? = itemView.findViewById(R.id.iv_cover)
            val author: TextView? = itemView.findViewById(R.id.tv_author)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_feed_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.author?.text = holder.itemView.context.getString(R.string.diary_official_author)
            val url = item.coverUrl
            val cover = holder.cover
            if (cover != null) {
                // Hiding the view and clearing its drawable stops a recycled card from showing the
                // previous row's image.
                if (url.isNullOrBlank()) {
                    cover.visibility = View.GONE
                    cover.setImageDrawable(null)
                } else {
                    cover.visibility = View.VISIBLE
                    Coil.imageLoader(cover.context).enqueue(
                        ImageRequest.Builder(cover.context).data(url).target(cover).build()
                    )
                }
            }
            holder.itemView.setOnClickListener { onClick(item.id) }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Uses the same card layout as FeedAdapter: the diary title is the title, and the date plus
     * the first content line fill the author line.
     */
    private class DiaryAdapter(
        private val items: List<DiaryEntity>,
        private val dateFormat: SimpleDateFormat,
        private val onClick: (DiaryEntity) -> Unit,
    ) : RecyclerView.Adapter<DiaryAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = itemView.findViewById(R.id.tv_title)
            val cover: ImageView? = itemView.findViewById(R.id.iv_cover)
            val author: TextView? = itemView.findViewById(R.id.tv_author)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_feed_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Takes only the first line of the content; empty content yields an empty excerpt, so
            // the line ends with the separator.
            val excerpt = item.content.lineSequence().firstOrNull().orEmpty()
            holder.title.text = item.title
            holder.author?.text = "${dateFormat.format(Date(item.createdAt))} · $excerpt"
            val uri = item.imageUri
            val cover = holder.cover
            if (cover != null) {
                if (uri.isNullOrBlank()) {
                    cover.visibility = View.GONE
                    cover.setImageDrawable(null)
                } else {
                    cover.visibility = View.VISIBLE
                    Coil.imageLoader(cover.context).enqueue(
                        ImageRequest.Builder(cover.context).data(uri).target(cover).build()
                    )
                }
            }
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * The actions map is the fragment's mutable map seen as read-only, so a rebind always sees the
     * choices made through onSelectAction.
     */
    private class PatrolAdapter(
        private val plants: List<PlantEntity>,
        private val actions: Map<Long, String>,
        private val onSelectAction: (plantId: Long, actionId: String) -> Unit
    ) : RecyclerView.Adapter<PatrolAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = itemView.findViewById(R.id.tv_patrol_plant_name)
            val tvZone: TextView = itemView.findViewById(R.id.tv_patrol_zone)
            val tvMeta: TextView = itemView.findViewById(R.id.tv_patrol_meta)
            val chipGroup: ChipGroup = itemView.findViewById(R.id.chip_patrol_actions)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_morning_patrol, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = plants[position]
            // Whole days since the last care, truncated, so 3.5 days gives 3. A lastCareAt of zero
            // or less becomes 99, and any gap of 99 days or more shows the not-yet-watered text.
            val days = if (item.lastCareAt > 0) {
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - item.lastCareAt)
            } else 99L

            holder.tvName.text = item.name
            holder.tvZone.text = item.zoneName
            holder.tvMeta.text = if (days >= 99L) "尚未浇水 · 建议每 ${item.waterIntervalDays} 天" else "距上次养护 $days 天 · 建议每 ${item.waterIntervalDays} 天"

            // Matches the "water" default filled in by refreshPatrolList and used by submit.
            val current = actions[item.id] ?: "water"
            holder.chipGroup.removeAllViews()
            val actionList = listOf(
                "water" to "清水浇透",
                "formula" to "配方灌根",
                "spray" to "叶面喷雾",
                "skip" to "跳过"
            )
            actionList.forEach { (id, label) ->
                val chip = Chip(holder.itemView.context).apply {
                    text = label
                    isCheckable = true
                    isChecked = current == id
                    // Stores the choice through the callback, then rebinds this row; the rebind
                    // rebuilds the chips from the updated map, so only the chosen one is checked.
                    setOnClickListener {
                        onSelectAction(item.id, id)
                        notifyItemChanged(holder.bindingAdapterPosition)
                    }
                }
                holder.chipGroup.addView(chip)
            }
        }
        override fun getItemCount(): Int = plants.size
    }
}
