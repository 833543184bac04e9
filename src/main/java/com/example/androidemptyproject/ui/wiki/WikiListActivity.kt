/*
 * Lists wiki entries filtered by a search text and a type picked from a spinner, with a star
 * button on each row for bookmarks. Every trigger calls refresh: the search button, the keyboard
 * action, a spinner selection, onResume and the end of onCreate. refresh reads the current text
 * and spinner value and hands repo.search's result to the adapter, which replaces its whole list.
 * Tapping a row opens WikiDetailActivity. Tapping a star toggles the bookmark and refreshes the
 * list.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.util.WikiBookmarkStore

/** 养花百科列表：搜索与类型筛选 */
class WikiListActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WikiListActivity::class.java))
        }
    }

    private lateinit var repo: PlantWikiRepository
    /**
     * Built when the activity is constructed. Its lambdas capture this activity, so opening a row
     * and toggling a star both act through it.
     */
    private val adapter = WikiAdapter(
        onOpen = { id -> WikiDetailActivity.start(this, id) },
        onToggleStar = { id ->
            WikiBookmarkStore.toggle(id)
            refresh()
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wiki_list)
        repo = PlantWikiRepository(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_wiki)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val spType = findViewById<Spinner>(R.id.sp_wiki_type)
        // The fixed label comes first, then each distinct type in sorted order; for types Fern,
        // Cactus, Fern the list is the label, Cactus, Fern. refresh compares against this same
        // literal, so both places must change together.
        val types = listOf("全部类型") + repo.all().map { it.type }.distinct().sorted()
        spType.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            types,
        )

        val et = findViewById<EditText>(R.id.et_wiki_search)
        findViewById<TextView>(R.id.btn_wiki_search).setOnClickListener { refresh() }
        // Returning true marks every editor action as handled, whatever its action id.
        et.setOnEditorActionListener { _, _, _ ->
            refresh()
            true
        }
        spType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = refresh()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Rows read WikiBookmarkStore when bound, so refreshing here picks up bookmark changes
        // made on the detail screen.
        if (::repo.isInitialized) refresh()
    }

    private fun refresh() {
        val query = findViewById<EditText>(R.id.et_wiki_search).text?.toString().orEmpty()
        val sp = findViewById<Spinner>(R.id.sp_wiki_type)
        // The all-types label becomes a null type, meaning no type filter. Any other label is
        // passed to search as it stands.
        val type = sp.selectedItem?.toString().orEmpty().takeIf { it != "全部类型" }
        adapter.submit(repo.search(query, type))
    }

    private class WikiAdapter(
        private val onOpen: (String) -> Unit,
        private val onToggleStar: (String) -> Unit,
    ) : RecyclerView.Adapter<WikiAdapter.VH>() {

        /**
         * Replaced as a whole by submit; notifyDataSetChanged then rebinds every visible row.
         */
        private var rows: List<PlantWikiEntry> = emptyList()

        fun submit(list: List<PlantWikiEntry>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wiki_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(rows[position], onOpen, onToggleStar)
        }

        override fun getItemCount(): Int = rows.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val title: TextView = v.findViewById(R.id.tv_title)
            private val meta: TextView = v.findViewById(R.id.tv_meta)
            private val star: TextView = v.findViewById(R.id.btn_star)

            /**
             * Listeners are set again on each bind because holders are reused for different
             * entries.
             */
            fun bind(e: PlantWikiEntry, onOpen: (String) -> Unit, onToggle: (String) -> Unit) {
                title.text = e.name
                meta.text = "${e.type} · ${e.difficulty} · ${e.light}"
                val fav = WikiBookmarkStore.isBookmarked(e.id)
                // The label names the action, so a bookmarked entry offers removal.
                star.text = itemView.context.getString(if (fav) R.string.bookmark_remove else R.string.bookmark_add)
                itemView.setOnClickListener { onOpen(e.id) }
                star.setOnClickListener {
                    onToggle(e.id)
                    // Binding again re-reads the store, so this row's label shows the new state
                    // straight after the toggle.
                    bind(e, onOpen, onToggle)
                }
            }
        }
    }
}
