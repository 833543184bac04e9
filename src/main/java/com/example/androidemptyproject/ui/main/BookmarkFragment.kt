/*
 * Shows the user's bookmarked wiki entries and articles in two lists, and adds a fertilizer
 * calculator with a list of saved formulas. onViewCreated sets up the adapters, the navigation
 * buttons and the formula section. onResume calls loadBookmarks, which reads both bookmark stores,
 * builds the wiki rows at once and fetches article details in a coroutine. Tapping a row's star
 * toggles its store entry and reruns loadBookmarks. The formula list is collected again each time
 * the view reaches STARTED, and every emission replaces its adapter.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.MockMorningCareApi
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.data.local.FertilizerFormulaEntity
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.WikiBookmarkStore

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BookmarkFragment : Fragment() {

    private val repo = FlowerBaodianRepository()
    /**
     * Created in onViewCreated because it needs a context. While it is null, loadBookmarks drops
     * every wiki row.
     */
    private var wikiRepo: PlantWikiRepository? = null
    /** The article fetch still running; each reload cancels it, so it can't finish last. */
    private var articleLoad: Job? = null

    /**
     * Handles both row kinds and opens the detail screen that matches the row type.
     */
    private val articleAdapter = BookmarkAdapter(isWiki = false) { item, _ ->
        when (item) {
            is BookmarkRow.Article -> ArticleDetailActivity.start(requireContext(), item.id)
            is BookmarkRow.Wiki -> WikiDetailActivity.start(requireContext(), item.id)
        }
    }
    /**
     * Opens only wiki rows; a tap on an article row does nothing.
     */
    private val wikiAdapter = BookmarkAdapter(isWiki = true) { item, _ ->
        when (item) {
            is BookmarkRow.Wiki -> WikiDetailActivity.start(requireContext(), item.id)
            is BookmarkRow.Article -> { }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bookmarks, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        // Built here rather than in a field initializer, since requireContext throws before the
        // fragment is attached.
        wikiRepo = PlantWikiRepository(requireContext())

        view.findViewById<RecyclerView>(R.id.rv_wiki_bookmarks).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = wikiAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_bookmarks).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = articleAdapter
        }

        // The two buttons share one action. The safe calls let the layout leave out any of these
        // buttons.
        val goWiki = { WikiListActivity.start(requireContext()) }
        view.findViewById<View>(R.id.btn_go_wiki)?.setOnClickListener { goWiki() }
        view.findViewById<View>(R.id.btn_open_wiki_from_banner)?.setOnClickListener { goWiki() }
        // If the host activity is not a MainActivity, the cast yields null and the click does
        // nothing.
        view.findViewById<View>(R.id.btn_go_category)?.setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule("wiki")
        }

        setupFormulaSection(view)
    }

    private fun setupFormulaSection(view: View) {
        val api = MockMorningCareApi(requireContext())
        // If any formula view is missing from the layout, the section returns here and stays
        // inert.
        val etName = view.findViewById<EditText>(R.id.et_formula_name) ?: return
        val etLiters = view.findViewById<EditText>(R.id.et_pot_liters) ?: return
        val etRatio = view.findViewById<EditText>(R.id.et_ratio_denom) ?: return
        val tvCalc = view.findViewById<TextView>(R.id.tv_calc_result) ?: return
        val btnSave = view.findViewById<View>(R.id.btn_save_formula) ?: return
        val rv = view.findViewById<RecyclerView>(R.id.rv_formulas) ?: return
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.isNestedScrollingEnabled = false

        // Live preview of the fertilizer amount from pot size and dilution ratio
        val updatePreview = {
            val liters = etLiters.text.toString().toFloatOrNull() ?: 1.5f
            val denom = etRatio.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1000
            val ml = liters * 1000f
            val amt = ml / denom
            tvCalc.text = String.format(Locale.CHINA, "需肥量：%.2f g/ml（安全间隔 10 天）", amt)
        }
        // Both watchers recompute the preview on every edit. Blank or unparsable input falls back
        // to 1.5 L and ratio 1000, which gives 1500 / 1000 = 1.50. A ratio of 0 or below is raised
        // to 1, so 2 L at ratio 0 shows 2000.00.
        etLiters.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updatePreview()
            }
        })
        // Same recompute as above, triggered by edits to the ratio field.
        etRatio.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updatePreview()
            }
        })
        // Runs once now so the result text is filled before the user types anything.
        updatePreview()

        // Reads the fields with the same fallbacks as the preview, so the saved values match the
        // numbers shown. A blank name is replaced with a default label.
        btnSave.setOnClickListener {
            val name = etName.text.toString().trim().ifEmpty { "自定义水肥配方" }
            val liters = etLiters.text.toString().toFloatOrNull() ?: 1.5f
            val denom = etRatio.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1000
            viewLifecycleOwner.lifecycleScope.launch {
                api.saveFormula(name, liters, denom, "通用养护", 10)
                // The name is cleared and the toast shown only after saveFormula returns. The
                // view-lifecycle scope cancels this if the view is destroyed first.
                etName.text.clear()
                Toast.makeText(requireContext(), "已保存配方「$name」", Toast.LENGTH_SHORT).show()
            }
        }

        // ensureSeeded finishes once per view creation before any collection starts.
        // repeatOnLifecycle cancels the collection when the view stops and restarts it on the next
        // STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            api.ensureSeeded()
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission builds a new FormulaAdapter over the full list. A delete therefore
                // shows up only when observeFormulas emits again.
                api.observeFormulas().collect { list ->
                    rv.adapter = FormulaAdapter(list) { id ->
                        viewLifecycleOwner.lifecycleScope.launch { api.deleteFormula(id) }
                    }
                }
            }

        }
    }

    /**
     * Reloading here picks up store changes made while the fragment was not resumed.
     */
    override fun onResume() {
        super.onResume()
        loadBookmarks()
    }

    private fun loadBookmarks() {
        // Returns without doing anything when the fragment has no view.
        val v = view ?: return
        val progress = v.findViewById<ProgressBar>(R.id.progress)
        val emptyPanel = v.findViewById<View>(R.id.panel_bookmark_empty)
        val listPanel = v.findViewById<View>(R.id.panel_bookmark_list)
        val sectionWiki = v.findViewById<TextView>(R.id.tv_section_wiki)
        val sectionArt = v.findViewById<TextView>(R.id.tv_section_article)
        val statWiki = v.findViewById<TextView>(R.id.tv_stat_wiki)
        val statArt = v.findViewById<TextView>(R.id.tv_stat_article)

        // Sorting gives a stable row order across reloads. The counts shown next come from the
        // store, not from the rows built later.
        val wikiIds = WikiBookmarkStore.bookmarkedIds().sorted()
        val articleIds = ArticleBookmarkStore.bookmarkedIds().sorted()
        statWiki.text = getString(R.string.bookmark_stats_wiki, wikiIds.size)
        statArt.text = getString(R.string.bookmark_stats_article, articleIds.size)

        // The empty panel appears only when both lists are empty. Each section header hides on its
        // own when its list is empty.
        val empty = wikiIds.isEmpty() && articleIds.isEmpty()
        emptyPanel.isVisible = empty
        listPanel.isVisible = !empty
        sectionWiki.isVisible = wikiIds.isNotEmpty()
        sectionArt.isVisible = articleIds.isNotEmpty()

        // Built at once from the local repository. An id with no entry is dropped, so with 3
        // stored ids and 1 unknown, the stat shows 3 while the list has 2 rows.
        wikiAdapter.submit(
            wikiIds.mapNotNull { id ->
                wikiRepo?.byId(id)?.let { BookmarkRow.Wiki(id, it.name) }
            },
        )

        articleLoad?.cancel()
        // With no article ids, nothing is fetched. The list is cleared and the progress bar hidden
        // at once.
        if (articleIds.isEmpty()) {
            progress.isVisible = false
            articleAdapter.submit(emptyList())
            return
        }

        progress.isVisible = true
        // Fetches articles one at a time, in sorted order. Any result other than Success drops
        // that row, and the progress bar hides only after every fetch has returned.
        articleLoad = lifecycleScope.launch {
            val rows = articleIds.mapNotNull { id ->
                when (val r = repo.article(id)) {
                    is NetworkResult.Success -> {
                        val a = r.data
                        // A null title becomes empty here; bind later replaces a blank title with
                        // a generic label.
                        BookmarkRow.Article(id, a.title.orEmpty(), a.categoryName)
                    }
                    else -> null
                }
            }
            articleAdapter.submit(rows)
            progress.isVisible = false
        }
    }

    /**
     * true shows the added message, false the removed one.
     */
    private fun toastBookmark(added: Boolean) {
        Toast.makeText(
            requireContext(),
            if (added) R.string.bookmark_added else R.string.bookmark_removed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Article ids are Ints and wiki ids are Strings, matching the two bookmark stores.
     */
    private sealed class BookmarkRow {
        data class Article(val id: Int, val title: String, val category: String?) : BookmarkRow()
        data class Wiki(val id: String, val title: String) : BookmarkRow()
    }

    /**
     * Declared inner so row callbacks can call toastBookmark and loadBookmarks on the fragment.
     */
    private inner class BookmarkAdapter(
        private val isWiki: Boolean,
        private val onOpen: (BookmarkRow, Int) -> Unit,
    ) : RecyclerView.Adapter<BookmarkAdapter.VH>() {
        private var rows: List<BookmarkRow> = emptyList()

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(items: List<BookmarkRow>) {
            rows = items
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bookmark_folio, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, pos: Int) {
            // The star toggles the item in its store, toasts the new state, then reloads both
            // lists. Listed rows are bookmarked, so a tap normally removes the item and its row
            // disappears.
            holder.bind(
                rows[pos],
                onOpen,
                onToggle = { item ->
                    when (item) {
                        is BookmarkRow.Article -> toastBookmark(ArticleBookmarkStore.toggle(item.id))
                        is BookmarkRow.Wiki -> toastBookmark(WikiBookmarkStore.toggle(item.id))
                    }
                    loadBookmarks()
                },
            )
        }

        override fun getItemCount() = rows.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val stripe: View = itemView.findViewById(R.id.v_type_stripe)
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            private val tvMeta: TextView = itemView.findViewById(R.id.tv_meta)
            private val btnStar: ImageView = itemView.findViewById(R.id.btn_star)

            fun bind(item: BookmarkRow, onOpen: (BookmarkRow, Int) -> Unit, onToggle: (BookmarkRow) -> Unit) {
                val ctx = itemView.context
                when (item) {
                    is BookmarkRow.Article -> {
                        stripe.setBackgroundResource(R.drawable.bg_bookmark_type_article)
                        tvTitle.text = item.title.ifBlank { ctx.getString(R.string.article_detail) }
                        tvMeta.text = item.category?.takeIf { it.isNotBlank() }
                            ?: ctx.getString(R.string.bookmark_section_article)
                    }
                    is BookmarkRow.Wiki -> {
                        stripe.setBackgroundResource(R.drawable.bg_bookmark_type_wiki)
                        tvTitle.text = item.title
                        tvMeta.text = ctx.getString(R.string.bookmark_wiki_meta)
                    }
                }
                // Always drawn filled, because every listed row is a current bookmark.
                btnStar.setImageResource(android.R.drawable.btn_star_big_on)
                btnStar.contentDescription = ctx.getString(R.string.bookmark_remove)
                // The position is read when the click happens and can be RecyclerView.NO_POSITION
                // during a reload. Both onOpen lambdas ignore it.
                itemView.setOnClickListener { onOpen(item, bindingAdapterPosition) }
                btnStar.setOnClickListener { onToggle(item) }
            }
        }
    }

    /**
     * Holds a fixed list; a changed list comes in as a new adapter rather than as an update.
     */
    private class FormulaAdapter(
        private val items: List<FertilizerFormulaEntity>,
        private val onDelete: (Long) -> Unit,
    ) : RecyclerView.Adapter<FormulaAdapter.VH>() {
        /**
         * Binds the two text views of the platform's two-line list item layout.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val t1: TextView = v.findViewById(android.R.id.text1)
            val t2: TextView = v.findViewById(android.R.id.text2)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val f = items[position]
            // For a formula named A with ratio denominator 1000, the first line reads "A ·
            // 1:1000".
            holder.t1.text = "${f.name} · 1:${f.ratioDenominator}"
            holder.t2.text =
                "${f.waterLiters}L 需肥 ${f.weightPerAnchorLabel} · ${f.targetStage}（长按删除）"
            // A long press passes the row's id to onDelete. Returning true consumes the press.
            holder.itemView.setOnLongClickListener {
                onDelete(f.id)
                true
            }
        }

        override fun getItemCount() = items.size
    }
}
