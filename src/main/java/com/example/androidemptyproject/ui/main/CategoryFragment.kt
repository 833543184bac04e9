/*
 * Runs a three-level browse screen: a row of modules (wiki, care, flower and vegetable calendars),
 * a second level of care types, region chips or months, and a third level of plant entries. A
 * browse style read from a string resource decides the item layouts, the column counts and which
 * of the two RecyclerViews each level uses. Control runs from onViewCreated through loadModules to
 * selectModule, which starts loadCare, loadWiki or loadCalendar, and each load ends in the
 * matching bind methods. The fields currentModule, selectedType and calendarRegion carry the
 * selection between these calls, and moduleLoad keeps only the newest module load able to bind.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.CareTypeIcons
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.RegionClimate
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.baodian.BaodianCalendarHelper
import com.example.androidemptyproject.ui.baodian.BaodianModuleBinder
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity
import com.example.androidemptyproject.ui.baodian.BaodianPlantUi
import com.example.androidemptyproject.ui.baodian.CalendarMonthActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CategoryFragment : Fragment() {

    private val repo = FlowerBaodianRepository()
    /**
     * Only a starting value; onViewCreated replaces it with R.string.baodian_layout_style before
     * anything reads it, and every is*Hub and layout helper compares against it.
     */
    private var browseStyle: String = "promo_l1_mood_l3"
    /**
     * Built in onViewCreated because it needs viewLifecycleOwner and requireContext(), which only
     * work once the view exists. Each new view gets its own, tied to that view's lifecycle.
     */
    private lateinit var articleBookmarkActions: BaodianPlantUi.ArticleBookmarkActions
    /**
     * One of the module codes "wiki", "care", "flower_calendar" or "veg_calendar"; the isCare,
     * isWiki and isCal checks and the month tiles all read it.
     */
    private var currentModule = "care"
    /**
     * The last care category list loaded, in server order; bindTypeLevel groups it and bindPlants
     * filters it, and a failed load leaves the previous list here.
     */
    private var allCategories: List<FlowerCategoryDto> = emptyList()
    private var wikiCategories: List<FlowerCategoryDto> = emptyList()
    /**
     * Kept sorted by month in loadCalendar; bindMonths filters it per month.
     */
    private var calendarRows: List<FlowerCalendarRowDto> = emptyList()
    /**
     * Group key of the chosen care type. It is set only when null or on a type click, so it
     * outlives reloads and module switches.
     */
    private var selectedType: String? = null
    /**
     * Care categories fetched by loadCalendar, used only to match calendar plant names to category
     * ids.
     */
    private var careLookupForCalendar: List<FlowerCategoryDto> = emptyList()
    /**
     * Ids of matched care categories that have an article; a month shows only if one of its plants
     * maps to one of these ids.
     */
    private var calendarCategoryIdsWithArticles: Set<Int> = emptySet()
    /**
     * Region key sent with the calendar request and marked as selected among the region chips;
     * changing it reloads the calendar.
     */
    private var calendarRegion = "华北"
    /** The running care, wiki or calendar load; a new one cancels it, so a late result binds nothing. */
    private var moduleLoad: Job? = null

    /**
     * The view fields below are reassigned in every onViewCreated, so they always point into the
     * current view.
     */
    private lateinit var moduleRow: LinearLayout
    private lateinit var typeScroll: HorizontalScrollView
    private lateinit var typeRow: LinearLayout
    private lateinit var rvL2: RecyclerView
    private lateinit var rvL3: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var etSearch: EditText
    private lateinit var calendarHeader: View
    /**
     * Nullable, so each use goes through ?. and a layout without this view skips the hint.
     */
    private var tvSelectedHint: TextView? = null
    private var wikiIntroAdapter: BaodianPlantUi.WikiIntroAdapter? = null

    /**
     * Icon per module code, handed to BaodianModuleBinder; codes not in this map get whatever the
     * binder does for a missing key.
     */
    private val moduleIcon = mapOf(
        "wiki" to R.drawable.ic_mod_wiki,
        "care" to R.drawable.ic_mod_care,
        "flower_calendar" to R.drawable.ic_mod_flower_cal,
        "veg_calendar" to R.drawable.ic_mod_veg_cal
    )

    /**
     * Only inflates; all binding waits for onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be built before loadModules starts, since the plant and wiki adapters made by later
        // loads take it.
        articleBookmarkActions = BaodianPlantUi.ArticleBookmarkActions(viewLifecycleOwner, repo, requireContext())
        // The intro adapter holds the actions of the view it was made for, so a new view makes
        // its own.
        wikiIntroAdapter = null
        // Works on the freshly inflated view before any data arrives.
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        // The style must be known before defaultModule, the visibility rules and every layout
        // helper below run.
        browseStyle = getString(R.string.baodian_layout_style)
        currentModule = BaodianModuleBinder.defaultModule(browseStyle)

        // Binding the views is followed by the loads, which touch them from coroutines;
        // loadModules at the end is what starts that.
        moduleRow = view.findViewById(R.id.module_row)
        typeScroll = view.findViewById(R.id.type_scroll)
        typeRow = view.findViewById(R.id.type_row)
        rvL2 = view.findViewById(R.id.rv_l2)
        rvL3 = view.findViewById(R.id.rv_l3)
        progress = view.findViewById(R.id.progress)
        etSearch = view.findViewById(R.id.et_search)
        calendarHeader = view.findViewById(R.id.calendar_header)
        tvSelectedHint = view.findViewById(R.id.tv_selected_hint)

        // The dismissal is stored through FeaturePrefs, so updateSolarCard keeps the card hidden
        // on later calendar selections too.
        calendarHeader.findViewById<View>(R.id.btn_close_solar).setOnClickListener {
            FeaturePrefs.dismissSolarCard()
            calendarHeader.findViewById<View>(R.id.card_solar).visibility = View.GONE
        }

        // Content hub styles hide the search box in selectModule, so no watcher is attached there.
        if (!isContentHub()) {
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Each edit re-filters the care list right away; outside care the text is ignored
                // because bindPlants only filters care categories.
                override fun afterTextChanged(s: Editable?) {
                    if (isCare()) bindPlants()
                }
            })
        }

        loadModules()
    }

    /**
     * If the host is a MainActivity and it hands over a pending module code, switches to that
     * module; otherwise nothing changes.
     */
    fun applyPendingModule() {
        (activity as? MainActivity)
            ?.consumePendingBaodianModule()
            ?.let { selectModule(it) }
    }

    /**
     * isCal accepts both calendar codes, and loadCalendar passes the code on so the repository can
     * tell them apart.
     */
    private fun isCare() = currentModule == "care"
    private fun isWiki() = currentModule == "wiki"
    private fun isCal() = currentModule in listOf("flower_calendar", "veg_calendar")
    /**
     * The hub checks split the styles into three content hub kinds: "split_lr_hub" is the hub
     * style, and the two TTB styles count as promo hubs.
     */
    private fun isHubStyle() = browseStyle == "split_lr_hub"
    private fun isTtbHub() = browseStyle == "ttb_promo_hub"
    private fun isFolioHub() = browseStyle == "folio_ttb_hub"
    private fun isPromoHub() = isTtbHub() || isFolioHub()
    private fun isContentHub() = isHubStyle() || isPromoHub()

    /**
     * Runs once per view; it is not tracked by moduleLoad, so a module load it starts is the one
     * that later loads cancel.
     */
    private fun loadModules() {
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // A failed fetch still gives a usable row built from the four built-in codes.
            when (val r = repo.modules()) {
                is NetworkResult.Success -> bindModules(r.data.map { m -> applyModuleLabel(m) })
                is NetworkResult.Failure -> bindModules(defaultModules())
            }
            progress.visibility = View.GONE
            // Selects the module from the style default (or the last selection) first, and only
            // then lets a pending module from the activity override it, so the pending one wins.
            selectModule(currentModule)
            applyPendingModule()
        }
    }

    /**
     * Fallback modules have empty text fields and 0 in the last field; applyModuleLabel then fills
     * name and subtitle from resources.
     */
    private fun defaultModules(): List<FlowerModuleDto> =
        listOf("wiki", "care", "flower_calendar", "veg_calendar").map {
            applyModuleLabel(FlowerModuleDto(it, "", "", 0))
        }

    /**
     * Known codes get the same localized string as both name and subtitle; for example "care"
     * yields name = subtitle = R.string.mod_label_care. Unknown codes return the DTO unchanged
     * through the early return in the when.
     */
    private fun applyModuleLabel(m: FlowerModuleDto): FlowerModuleDto {
        val labelRes = when (m.code) {
            "wiki" -> R.string.mod_label_wiki
            "care" -> R.string.mod_label_care
            "flower_calendar" -> R.string.mod_label_flower_cal
            "veg_calendar" -> R.string.mod_label_veg_cal
            else -> return m
        }
        val label = getString(labelRes)
        return m.copy(name = label, subtitle = label)
    }

    /**
     * The click callback feeds the chosen code straight back into selectModule.
     */
    private fun bindModules(modules: List<FlowerModuleDto>) {
        BaodianModuleBinder.bind(browseStyle, moduleRow, modules, layoutInflater, moduleIcon) { code ->
            selectModule(code)
        }
    }

    /**
     * Resets the shared chrome for the new module, then starts its loader; the loader decides
     * which lists become visible.
     */
    private fun selectModule(code: String) {
        currentModule = code
        // The highlight moves before any data arrives, so the row reflects the tap even while
        // loading.
        BaodianModuleBinder.updateSelection(moduleRow, code, browseStyle)
        // The search box is shown only for care outside content hub styles, matching the watcher
        // added in onViewCreated.
        etSearch.visibility = if (isCare() && !isContentHub()) View.VISIBLE else View.GONE
        calendarHeader.visibility = if (isCal()) View.VISIBLE else View.GONE
        // L3 is hidden until the module's bind step decides to show it, so entries from the
        // previous module do not linger.
        rvL3.visibility = View.GONE
        // The climate strip and solar card are filled before the load, so the calendar header has
        // content while the request runs.
        if (isCal()) {
            updateClimateStrip()
            updateSolarCard()
        }
        when {
            isCare() -> loadCare()
            isWiki() -> loadWiki()
            isCal() -> loadCalendar(code)
        }
    }

    /**
     * Cancels any earlier module load so a slower response cannot overwrite this module's lists.
     */
    private fun loadCare() {
        moduleLoad?.cancel()
        moduleLoad = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val r = repo.categories("care")) {
                is NetworkResult.Success -> {
                    allCategories = r.data
                    // Picks a type only on the first successful load: the group keys are
                    // collected, sorted by CareParentTypeLabels.sortKeys, and the first becomes
                    // the selection, or null when there are no categories.
                    if (selectedType == null) {
                        val keys = CareParentTypeLabels.sortKeys(
                            allCategories.map { CareParentTypeLabels.groupKey(it.parentTypeValue) }.toSet()
                        )
                        selectedType = keys.firstOrNull()
                    }
                    // Order matters: bindTypeLevel builds the type level with the selection, then
                    // bindPlants fills L3 for it.
                    bindTypeLevel()
                    bindPlants()
                }
                is NetworkResult.Failure ->
                    Toast.makeText(requireContext(), r.message, Toast.LENGTH_SHORT).show()
            }
            // Runs on both success and failure, but not when the job is cancelled, since
            // cancellation stops the coroutine at its suspension point.
            progress.visibility = View.GONE
        }
    }

    /**
     * Same cancel-and-replace pattern as loadCare, for the wiki category list.
     */
    private fun loadWiki() {
        moduleLoad?.cancel()
        moduleLoad = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val r = repo.categories("wiki")) {
                is NetworkResult.Success -> {
                    // Stored before binding because bindTypeLevel's wiki wall branch also reads
                    // its size.
                    wikiCategories = r.data
                    bindWiki()
                }
                is NetworkResult.Failure ->
                    Toast.makeText(requireContext(), r.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    /**
     * Called from selectModule and again on each region chip click, so a region change replaces
     * the running request.
     */
    private fun loadCalendar(moduleCode: String) {
        moduleLoad?.cancel()
        moduleLoad = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // Care categories are loaded first because calendar plant names are matched against
            // them. If this load fails, its message is shown, the list is empty, nothing matches,
            // and bindMonths shows no months.
            careLookupForCalendar = when (val cr = repo.categories("care")) {
                is NetworkResult.Success -> cr.data
                is NetworkResult.Failure -> {
                    Toast.makeText(requireContext(), cr.message, Toast.LENGTH_SHORT).show()
                    emptyList()
                }
            }
            // The request carries both the module code and the current region.
            when (val r = repo.calendar(moduleCode, region = calendarRegion)) {
                is NetworkResult.Success -> {
                    // Sorted so rows for month 1 come first; bindMonths still filters by month
                    // number, so the order mainly affects firstOrNull there.
                    calendarRows = r.data.sortedBy { it.month }
                    // All plant names from every row are gathered, mapped to care category ids,
                    // then checked for articles in one batch before any month is built.
                    val plantNames = calendarRows.flatMap { BaodianCalendarHelper.plantNamesInRow(it) }
                    val ids = BaodianCalendarHelper.categoryIdsForPlantNames(plantNames, careLookupForCalendar)
                    calendarCategoryIdsWithArticles = BaodianCalendarHelper.loadCategoryIdsWithArticles(repo, ids)
                    // The chrome (region chips and hint) is bound before the months, since
                    // bindMonths picks its recycler after bindCalendarChrome has set visibility.
                    bindCalendarChrome()
                    bindMonths()
                }
                is NetworkResult.Failure ->
                    Toast.makeText(requireContext(), r.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    /** care / wiki / calendar L2 展示方式 */
    private fun l2Mode(): String = when (browseStyle) {
        "split_lr_hub" -> "grid"
        "ttb_promo_hub" -> "grid"
        "folio_ttb_hub" -> "grid"
        "l2_type_table" -> "grid"
        "split_ltr_columns" -> "list"
        "split_ltr_wiki_wall" -> "list"
        "stack_notebook_index" -> "grid"
        else -> "chips"
    }

    /**
     * Column count for the L3 plant grid; 1 means a plain vertical list in setupL3.
     * "l2_type_table" uses 3 for calendars and 1 otherwise.
     */
    private fun l3Span(): Int = when (browseStyle) {
        "split_lr_hub" -> 2
        "ttb_promo_hub" -> 2
        "folio_ttb_hub" -> 2
        "l2_type_table" -> if (isCal()) 3 else 1
        "split_ltr_columns" -> 2
        "split_ltr_wiki_wall" -> 2
        "stack_notebook_index" -> 2
        "promo_l1_mood_l3" -> 2
        "stack_season_calendar_home" -> 2
        else -> 1
    }

    /**
     * Only item_plant_tile gets bookmark actions in newPlantAdapter; the table and row layouts get
     * none.
     */
    private fun plantLayout(): Int = when (browseStyle) {
        "split_ltr_columns" -> R.layout.item_plant_tile
        "stack_notebook_index" -> R.layout.item_plant_tile
        "split_ltr_wiki_wall" -> R.layout.item_plant_tile
        "split_lr_hub" -> R.layout.item_plant_tile
        "folio_ttb_hub" -> R.layout.item_plant_tile
        "ttb_promo_hub" -> R.layout.item_plant_tile
        "promo_l1_mood_l3" -> R.layout.item_plant_tile
        "l1_table_bloom_grid", "l1_calendar_table_first", "l3_cycle_table" ->
            R.layout.item_table_row
        else -> R.layout.item_plant_row
    }

    /**
     * Only read in the promo hub care branch of bindTypeLevel; the other branches pass
     * item_type_cell directly.
     */
    private fun careTypeLayout(): Int = when (browseStyle) {
        "ttb_promo_hub" -> R.layout.item_care_type_mood
        "folio_ttb_hub" -> R.layout.item_care_type_folio
        else -> R.layout.item_type_cell
    }

    /**
     * The chosen layout also steers bindMonths: item_month_cell gives 3 columns, the row layouts a
     * single list.
     */
    private fun monthLayout(): Int = when (browseStyle) {
        "l1_table_bloom_grid", "l1_calendar_table_first" -> R.layout.item_month_row
        "stack_notebook_index" -> R.layout.item_month_row
        "stack_ttb_l1_table" -> R.layout.item_month_row
        "l3_cycle_table" -> R.layout.item_month_row
        "ttb_promo_hub" -> R.layout.item_calendar_month_mood
        "folio_ttb_hub" -> R.layout.item_calendar_month_folio
        else -> R.layout.item_month_cell
    }

    /**
     * Every plant adapter opens an article on click, tied to the current view's lifecycle.
     */
    private fun newPlantAdapter(list: List<FlowerCategoryDto>) =
        BaodianPlantUi.PlantAdapter(
            layout = plantLayout(),
            items = list,
            onClick = { BaodianPlantUi.openArticle(viewLifecycleOwner, requireContext(), repo, it) },
            bookmarkActions = if (plantLayout() == R.layout.item_plant_tile) articleBookmarkActions else null
        )

    // ---------- L2 类型 ----------
    private fun bindTypeLevel() {
        // Counts per group come from this grouping; for example three categories whose
        // parentTypeValue maps to key k give LabelCount(k, label, 3).
        val groups = allCategories.groupBy { CareParentTypeLabels.groupKey(it.parentTypeValue) }
        val keys = CareParentTypeLabels.sortKeys(groups.keys)
        val items = keys.map { k ->
            LabelCount(k, CareParentTypeLabels.label(k), groups[k]?.size ?: 0)
        }
        // In content hub care styles a type tap opens a separate list screen; elsewhere it rebinds
        // both levels, because LabelAdapter fixes its selected key when built and only a new
        // adapter moves the highlight.
        val onTypeClick = { k: String ->
            selectedType = k
            if (isContentHub() && isCare()) {
                // Falls back to the label lookup if the key is not among the current items.
                val title = items.find { it.key == k }?.label ?: CareParentTypeLabels.label(k)
                BaodianPlantListActivity.start(requireContext(), k, title)
            } else {
                bindTypeLevel(); bindPlants()
            }
        }
        when {
            // Promo hubs show the care types as a 3-column grid with a hint above; no plant list
            // is shown here, since bindPlants returns early for content hubs.
            isPromoHub() && isCare() -> {
                typeScroll.visibility = View.GONE
                tvSelectedHint?.text = getString(R.string.baodian_care_types_hint)
                tvSelectedHint?.visibility = View.VISIBLE
                rvL2.visibility = View.VISIBLE
                rvL3.visibility = View.GONE
                rvL2.layoutManager = GridLayoutManager(requireContext(), 3)
                rvL2.adapter = LabelAdapter(careTypeLayout(), items, selectedType, onTypeClick)
            }
            // The split hub uses a 2-column grid of plain type cells.
            isHubStyle() && isCare() -> {
                typeScroll.visibility = View.GONE
                rvL2.visibility = View.VISIBLE
                rvL3.visibility = View.GONE
                rvL2.layoutManager = GridLayoutManager(requireContext(), 2)
                rvL2.adapter = LabelAdapter(R.layout.item_type_cell, items, selectedType, onTypeClick)
            }
            isContentHub() && isCal() -> { /* 月份由 bindMonths 铺满，不用外层 chips/grid */ }
            // Non-hub care styles follow l2Mode: grid and list use the recycler, and "chips" fills
            // the horizontal chip row instead.
            isCare() -> when {
                l2Mode() == "grid" -> {
                    typeScroll.visibility = View.GONE
                    rvL2.visibility = View.VISIBLE
                    rvL2.layoutManager = GridLayoutManager(requireContext(), 2)
                    rvL2.adapter = LabelAdapter(R.layout.item_type_cell, items, selectedType, onTypeClick)
                }
                l2Mode() == "list" -> {
                    typeScroll.visibility = View.GONE
                    rvL2.visibility = View.VISIBLE
                    rvL2.layoutManager = LinearLayoutManager(requireContext())
                    rvL2.adapter = LabelAdapter(R.layout.item_type_cell, items, selectedType, onTypeClick)
                }
                else -> {
                    rvL2.visibility = View.GONE
                    typeScroll.visibility = View.VISIBLE
                    // Chip text is the label followed by the count, for example a group of 5 gives
                    // "<label> 5".
                    bindChips(items.map { it.key to "${it.label} ${it.count}" }, selectedType, onTypeClick)
                }
            }
            else -> {
                // Outside care (wiki, or calendar in non-hub styles) only the wiki wall style
                // shows L2, with a single "all" row whose click does nothing.
                rvL2.visibility = if (browseStyle == "split_ltr_wiki_wall") View.VISIBLE else View.GONE
                typeScroll.visibility = View.GONE
                if (browseStyle == "split_ltr_wiki_wall") {
                    rvL2.layoutManager = LinearLayoutManager(requireContext())
                    val allItems = listOf(
                        LabelCount("all", getString(R.string.baodian_wiki_all), wikiCategories.size)
                    )
                    rvL2.adapter = LabelAdapter(R.layout.item_type_cell, allItems, "all") { }
                }
            }
        }
    }

    // ---------- L3 植物 ----------
    private fun bindWiki() {
        // The chip row is never used for wiki.
        typeScroll.visibility = View.GONE
        when {
            // Wiki wall: a one-row "all" column in L2 beside the full plant list in L3.
            browseStyle == "split_ltr_wiki_wall" -> {
                rvL2.visibility = View.VISIBLE
                rvL3.visibility = View.VISIBLE
                rvL2.layoutManager = LinearLayoutManager(requireContext())
                val all = listOf(
                    LabelCount("all", getString(R.string.baodian_wiki_all), wikiCategories.size)
                )
                rvL2.adapter = LabelAdapter(R.layout.item_type_cell, all, "all") { }
                setupL3()
                rvL3.adapter = newPlantAdapter(wikiCategories)
            }
            // Promo hubs show wiki entries in a 3-column intro grid; the adapter is reused and
            // refreshed with submit, and onViewCreated clears it so each new view builds its own.
            isPromoHub() -> {
                rvL2.visibility = View.GONE
                rvL3.visibility = View.VISIBLE
                rvL3.layoutManager = GridLayoutManager(requireContext(), 3)
                val existing = wikiIntroAdapter
                if (existing == null) {
                    wikiIntroAdapter = BaodianPlantUi.WikiIntroAdapter(
                        items = wikiCategories,
                        onClick = { BaodianPlantUi.openArticle(viewLifecycleOwner, requireContext(), repo, it) },
                        bookmarkActions = articleBookmarkActions
                    )
                } else {
                    existing.submit(wikiCategories)
                }
                rvL3.adapter = wikiIntroAdapter
                // Two-line hint: section title, then the entry count; it is hidden when there are
                // no entries.
                tvSelectedHint?.text =
                    getString(R.string.baodian_wiki_section_title) + "\n" +
                        getString(R.string.baodian_wiki_hint, wikiCategories.size)
                tvSelectedHint?.visibility =
                    if (wikiCategories.isNotEmpty()) View.VISIBLE else View.GONE
            }
            // The split hub shows only an "all" cell; tapping it opens the full wiki list screen
            // instead of listing entries here.
            isHubStyle() -> {
                rvL2.visibility = View.VISIBLE
                rvL3.visibility = View.GONE
                val all = listOf(
                    LabelCount("all", getString(R.string.baodian_wiki_all), wikiCategories.size)
                )
                rvL2.layoutManager = GridLayoutManager(requireContext(), 1)
                rvL2.adapter = LabelAdapter(R.layout.item_type_cell, all, null) {
                    BaodianPlantListActivity.startWikiAll(
                        requireContext(),
                        getString(R.string.baodian_wiki_all)
                    )
                }
                tvSelectedHint?.text = getString(R.string.baodian_wiki_hint, wikiCategories.size)
                tvSelectedHint?.visibility =
                    if (wikiCategories.isNotEmpty()) View.VISIBLE else View.GONE
            }
            else -> {
                // Remaining styles list every wiki entry directly in L3.
                rvL2.visibility = View.GONE
                rvL3.visibility = View.VISIBLE
                setupL3()
                rvL3.adapter = newPlantAdapter(wikiCategories)
            }
        }
        // For non-hub styles this replaces any hint set above and keeps it visible even with zero
        // entries.
        if (!isContentHub()) {
            tvSelectedHint?.text = getString(R.string.baodian_wiki_hint, wikiCategories.size)
            tvSelectedHint?.visibility = View.VISIBLE
        }
    }

    /**
     * Filters care categories by the selected type, then by the search text, and shows the result
     * in L3.
     */
    private fun bindPlants() {
        // Content hubs show care types only and open the plant list in another screen, so there is
        // nothing to bind here.
        if (isContentHub()) return
        val sel = selectedType
        // With no selected type every category is listed; with a key that matches no group the
        // list is empty.
        var list = if (sel != null) {
            allCategories.filter { CareParentTypeLabels.groupKey(it.parentTypeValue) == sel }
        } else allCategories
        val q = etSearch.text?.toString().orEmpty()
        // Blank queries skip filtering; otherwise the match is a case-insensitive substring of the
        // name, so "ro" matches "Rose".
        if (q.isNotBlank()) list = list.filter { it.name.contains(q, ignoreCase = true) }
        // In chip mode the type level lives in the chip row, so L2 is hidden; other modes keep the
        // type grid or list visible.
        rvL2.visibility = if (l2Mode() == "chips" && isCare()) View.GONE else View.VISIBLE
        rvL3.visibility = View.VISIBLE
        // "l2_type_table" lays the plants out in one horizontal row; other styles use l3Span.
        setupL3(browseStyle == "l2_type_table")
        rvL3.adapter = newPlantAdapter(list)
        tvSelectedHint?.text = getString(R.string.baodian_type_hint, CareParentTypeLabels.label(sel), list.size)
        // The hint text is always set, but it is shown only in the wiki wall style.
        tvSelectedHint?.visibility = if (browseStyle == "split_ltr_wiki_wall") View.VISIBLE else View.GONE
    }

    // ---------- 日历 L2 月份模块 ----------
    /** 气候 chips + 可选提示（仅 Folio/Mood 时显示） */
    private fun bindCalendarChrome() {
        // Calendars start with L3 hidden; bindMonths decides which recycler shows the months.
        rvL3.visibility = View.GONE
        // Content hubs put the months in L2, so it stays visible; other styles hide it here.
        rvL2.visibility = if (isContentHub()) View.VISIBLE else View.GONE
        typeScroll.visibility = View.VISIBLE
        if (isPromoHub()) {
            tvSelectedHint?.text = getString(R.string.baodian_calendar_months_hint)
            tvSelectedHint?.visibility = View.VISIBLE
        }
        // Each chip label is the region's climate icon, when RegionClimate has one, followed by
        // the region name.
        val regions = FlowerBaodianRepository.REGIONS.map { r ->
            r to "${RegionClimate.info(r)?.icon ?: ""} $r"
        }
        // The chips are rebuilt on every calendar load, so the current region stays marked after a
        // switch.
        bindChips(regions, calendarRegion) {
            calendarRegion = it
            updateClimateStrip()
            // Reloads with the same module code; loadCalendar cancels the request already running.
            loadCalendar(currentModule)
        }
    }

    /**
     * Builds up to twelve month tiles; a month is left out unless its first row has a plant that
     * maps to a care category with an article.
     */
    private fun bindMonths() {
        val items = (1..12).mapNotNull { m ->
            val rows = calendarRows.filter { it.month == m }
            // Because months can be skipped, adapter positions do not match month numbers; the key
            // keeps the month as text for the click handler.
            if (!monthHasArticleDetail(rows.firstOrNull())) return@mapNotNull null
            // Count stays 0 so only the summary in extra fills the meta line.
            LabelCount(
                key = m.toString(),
                label = getString(R.string.calendar_month_short, m),
                count = 0,
                extra = monthSummary(rows.firstOrNull())
            )
        }
        // Columns: 3 for promo hubs and for item_month_cell, 2 for the split hub, and 1 otherwise,
        // which gives a linear list.
        val span = when {
            isPromoHub() -> 3
            isHubStyle() -> 2
            monthLayout() == R.layout.item_month_cell -> 3
            else -> 1
        }
        // Non-hub styles other than "l2_type_table" put the months in L3, leaving L2 as
        // bindCalendarChrome set it.
        if (browseStyle == "l2_type_table" || isContentHub()) {
            rvL2.visibility = View.VISIBLE
            rvL3.visibility = View.GONE
        } else {
            rvL3.visibility = View.VISIBLE
        }
        val monthRecycler = when {
            isContentHub() -> rvL2
            browseStyle == "l2_type_table" -> rvL2
            else -> rvL3
        }
        monthRecycler.layoutManager =
            if (span > 1) GridLayoutManager(requireContext(), span)
            else LinearLayoutManager(requireContext())
        // A tap opens the month detail for the current module and region; month.toInt() reads back
        // the number stored in the key.
        monthRecycler.adapter = LabelAdapter(monthLayout(), items, null) { month ->
            CalendarMonthActivity.start(requireContext(), currentModule, calendarRegion, month.toInt())
        }
    }

    /**
     * True if any plant name in the row matches a care category whose id is in
     * calendarCategoryIdsWithArticles; a null row gives false.
     */
    private fun monthHasArticleDetail(row: FlowerCalendarRowDto?): Boolean {
        if (row == null) return false
        return BaodianCalendarHelper.plantNamesInRow(row).any { name ->
            val cat = BaodianCalendarHelper.findCareMatch(name, careLookupForCalendar)
            cat != null && calendarCategoryIdsWithArticles.contains(cat.id)
        }
    }

    /**
     * Builds the short text under a month tile from the sowing and planting fields.
     */
    private fun monthSummary(row: FlowerCalendarRowDto?): String {
        if (row == null) return getString(R.string.baodian_empty_month)
        // Null fields are dropped and blank ones removed after trimming, so only filled fields are
        // joined.
        val parts = listOfNotNull(row.sowing, row.planting)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val line = parts.joinToString("、")
        return when {
            // Caps the line at 18 characters: a 25-character join becomes its first 18 characters
            // plus "…", 19 in total.
            line.length > 18 -> line.take(18) + "…"
            // Both fields empty gives the open-month string; in bindMonths the row is never null,
            // since null rows fail monthHasArticleDetail first.
            line.isEmpty() -> getString(R.string.baodian_month_open)
            else -> line
        }
    }

    /**
     * Sets only the layout manager for L3; callers assign the adapter afterwards.
     */
    private fun setupL3(horizontal: Boolean = false, spanOverride: Int? = null) {
        // An explicit spanOverride takes precedence over the style's l3Span.
        val span = spanOverride ?: l3Span()
        // Horizontal wins over any span; otherwise a span above 1 gives a grid and 1 gives a
        // vertical list.
        rvL3.layoutManager = when {
            horizontal -> LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            span > 1 -> GridLayoutManager(requireContext(), span)
            else -> LinearLayoutManager(requireContext())
        }
    }

    /**
     * Rebuilds the chip row from (key, label) pairs, marking the chip whose key equals selected; a
     * null selected marks none.
     */
    private fun bindChips(
        items: List<Pair<String, String>>,
        selected: String?,
        onClick: (String) -> Unit
    ) {
        // Clearing first keeps repeated binds from stacking chips.
        typeRow.removeAllViews()
        items.forEach { (key, label) ->
            val tv = TextView(requireContext()).apply {
                text = label
                textSize = 13f
                // setPadding takes raw pixels, so the padding does not scale with screen density.
                setPadding(20, 12, 20, 12)
                val active = key == selected
                // Resource 0 clears the background, so inactive chips have none.
                setBackgroundResource(if (active) R.drawable.bg_chip_selected else 0)
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (active) R.color.leaf else R.color.ink_muted
                    )
                )
                // The minimum height comes from the min_touch dimension.
                minHeight = resources.getDimensionPixelSize(R.dimen.min_touch)
                gravity = Gravity.CENTER
                setOnClickListener { onClick(key) }
            }
            typeRow.addView(tv)
        }
    }

    /**
     * Shows the region's bullets and conclusion on two lines, or empty text when RegionClimate has
     * no entry for the region.
     */
    private fun updateClimateStrip() {
        val info = RegionClimate.info(calendarRegion)
        calendarHeader.findViewById<TextView>(R.id.tv_climate).text = info?.let {
            "${it.bullets}\n${it.conclusion}"
        } ?: ""
    }

    /**
     * Fills the solar term card for the current term, with flower or vegetable background,
     * subtitle and quote chosen by the module.
     */
    private fun updateSolarCard() {
        val solar = SolarTermTips.currentTerm()
        val isFlower = currentModule == "flower_calendar"
        val card = calendarHeader.findViewById<View>(R.id.card_solar)
        card.setBackgroundResource(
            if (isFlower) R.drawable.bg_solar_card_flower else R.drawable.bg_solar_card_veg
        )
        // Once dismissed through the close button, the card stays hidden here on every later call.
        card.visibility =
            if (FeaturePrefs.isSolarCardDismissed()) View.GONE else View.VISIBLE
        calendarHeader.findViewById<TextView>(R.id.tv_solar_title).text = solar.name
        calendarHeader.findViewById<TextView>(R.id.tv_solar_sub).text =
            if (isFlower) SolarTermTips.subtitleForFlower(solar)
            else SolarTermTips.subtitleForVeg(solar)
        calendarHeader.findViewById<TextView>(R.id.tv_solar_quote).text =
            if (isFlower) solar.flowerQuote else solar.vegQuote
    }

    /**
     * Row model for every LabelAdapter: key drives selection and clicks, count and extra feed the
     * meta line.
     */
    private data class LabelCount(
        val key: String,
        val label: String,
        val count: Int,
        val extra: String = ""
    )

    /**
     * Inner class so it can read the fragment's layoutInflater, browse style checks and
     * currentModule; selectedKey is fixed per instance, so changing the highlight means building a
     * new adapter.
     */
    private inner class LabelAdapter(
        private val layout: Int,
        private val items: List<LabelCount>,
        private val selectedKey: String?,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<LabelAdapter.VH>() {

        /**
         * Optional views are looked up nullable, so one holder serves every layout the adapter is
         * given.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Falls back to the item view when the layout has no R.id.root, so the background call
             * below still has a target.
             */
            val root: View = v.findViewById(R.id.root) ?: v
            val name: TextView = v.findViewById(R.id.tv_name)
            val meta: TextView? = v.findViewById(R.id.tv_meta)
            val emoji: TextView? = v.findViewById(R.id.tv_emoji)
            val monthNum: TextView? = v.findViewById(R.id.tv_month_num)
            val cardInner: View? = v.findViewById(R.id.card_inner)
        }

        /**
         * Every row uses the single layout passed to the constructor; viewType is not used.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(layoutInflater.inflate(layout, parent, false))

        /**
         * Chooses the binding by layout: care type cards, month tiles, or the generic cell.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Matches the row key against the key fixed at construction; month adapters pass null,
            // so no month is marked.
            val selected = item.key == selectedKey
            when {
                // Care type cards show an emoji for the key and switch background and colors on
                // selection.
                layout == R.layout.item_care_type_mood || layout == R.layout.item_care_type_folio -> {
                    holder.emoji?.text = CareTypeIcons.emoji(item.key)
                    holder.name.text = item.label
                    val inner = holder.cardInner
                    when {
                        // Folio tickets show the count in a badge, hidden when the count is 0, and
                        // never show the meta line.
                        isFolioHub() && layout == R.layout.item_care_type_folio -> {
                            val badge = holder.itemView.findViewById<TextView>(R.id.tv_count_badge)
                            if (item.count > 0) {
                                badge?.text = getString(R.string.baodian_folio_type_count, item.count)
                                badge?.visibility = View.VISIBLE
                            } else {
                                badge?.visibility = View.GONE
                            }
                            holder.meta?.visibility = View.GONE
                            if (selected) {
                                inner?.setBackgroundResource(R.drawable.bg_folio_care_ticket_selected)
                                holder.name.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.leaf_dark)
                                )
                            } else {
                                inner?.setBackgroundResource(R.drawable.bg_folio_care_ticket)
                                holder.name.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.ink)
                                )
                            }
                        }
                        else -> {
                            // Other care cards put the count in the meta line and hide it when the
                            // count is 0, which leaves the text empty.
                            holder.meta?.text = if (item.count > 0) {
                                getString(R.string.baodian_count_fmt, item.count)
                            } else ""
                            holder.meta?.visibility =
                                if (holder.meta?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                            // Folio hubs get folio card backgrounds; all other styles get the
                            // plain care card ones.
                            val careBg = when {
                                isFolioHub() -> R.drawable.bg_folio_care_card
                                else -> R.drawable.bg_care_type_card
                            }
                            val careBgOn = when {
                                isFolioHub() -> R.drawable.bg_folio_care_card_selected
                                else -> R.drawable.bg_care_type_card_selected
                            }
                            if (selected) {
                                inner?.setBackgroundResource(careBgOn)
                                holder.name.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.on_leaf)
                                )
                                holder.meta?.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.on_leaf)
                                )
                            } else {
                                inner?.setBackgroundResource(careBg)
                                holder.name.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.ink)
                                )
                                holder.meta?.setTextColor(
                                    ContextCompat.getColor(requireContext(), R.color.leaf)
                                )
                            }
                        }
                    }
                }
                // Month tiles show the month number and the summary; background and number color
                // depend on flower or vegetable module and folio style.
                layout == R.layout.item_calendar_month_mood || layout == R.layout.item_calendar_month_folio -> {
                    val isFlower = currentModule == "flower_calendar"
                    val tileBg = when {
                        isFolioHub() && isFlower -> R.drawable.bg_folio_month_flower
                        isFolioHub() -> R.drawable.bg_folio_month_veg
                        isFlower -> R.drawable.bg_month_tile_flower
                        else -> R.drawable.bg_month_tile_veg
                    }
                    holder.cardInner?.setBackgroundResource(tileBg)
                    // The key holds the month number, for example "3".
                    holder.monthNum?.text = item.key
                    holder.name.text = item.label
                    // The short month label is set but hidden; the number above stands in for it.
                    holder.name.visibility = View.GONE
                    holder.meta?.text = item.extra
                    holder.meta?.visibility =
                        if (item.extra.isNotBlank()) View.VISIBLE else View.GONE
                    holder.monthNum?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (isFlower) R.color.leaf else R.color.bloom
                        )
                    )
                }
                else -> {
                    // Generic cell: label plus meta line, with the selected cell using the
                    // chip-selected background.
                    holder.name.text = item.label
                    // extra wins over the count; with no extra and a count of 0 the meta line is
                    // hidden.
                    val extra = item.extra.ifBlank {
                        if (item.count > 0) getString(R.string.baodian_count_fmt, item.count) else ""
                    }
                    holder.meta?.text = extra
                    holder.meta?.visibility = if (extra.isNotEmpty()) View.VISIBLE else View.GONE
                    holder.root.setBackgroundResource(
                        if (selected) R.drawable.bg_chip_selected else R.drawable.bg_baodian_type_cell
                    )
                }
            }
            // Set on every bind, so a recycled holder always reports its current row's key.
            holder.itemView.setOnClickListener { onClick(item.key) }
        }

        /**
         * The item list is fixed per adapter; new data comes from building a new adapter.
         */
        override fun getItemCount() = items.size
    }
}
