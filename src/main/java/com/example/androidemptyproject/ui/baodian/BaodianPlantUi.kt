/*
 * Shared list UI for plant categories. Two RecyclerView adapters render FlowerCategoryDto rows:
 * bindThumb fills each thumbnail, and a bookmark star is bound when an ArticleBookmarkActions is
 * supplied. Opening an article, showing the star state and toggling it each ask the repository for
 * the category's first article (size 1) inside the owner's lifecycleScope, so that work ends with
 * the owner's lifecycle. The two filter functions narrow an already loaded list in memory.
 * Adapters take a whole new list through submit.
 */
package com.example.androidemptyproject.ui.baodian

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import kotlinx.coroutines.launch

object BaodianPlantUi {

    /**
     * Prefers the remote image: with a non-empty trimmed imageUrl, the emoji view is hidden and
     * Coil loads into iv. Only a load error swaps back to the emoji, which falls back to 🌿 when
     * icon is null or blank after trimming.
     */
    fun bindThumb(item: FlowerCategoryDto, iv: ImageView, tvEmoji: TextView) {
        val url = item.imageUrl?.trim().orEmpty()
        val emoji = item.icon?.trim().orEmpty()
        if (url.isNotEmpty()) {
            tvEmoji.visibility = View.GONE
            iv.visibility = View.VISIBLE
            val loader = Coil.imageLoader(iv.context)
            val req = ImageRequest.Builder(iv.context)
                .data(url)
                .target(iv)
                .listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        iv.visibility = View.GONE
                        tvEmoji.visibility = View.VISIBLE
                        tvEmoji.text = emoji.ifEmpty { "🌿" }
                    }

                    // Cancel, start and success need no work, because the views were switched to
                    // image mode before the request was enqueued.
                    override fun onCancel(request: ImageRequest) = Unit

                    override fun onStart(request: ImageRequest) = Unit

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
                })
                .build()
            loader.enqueue(req)
        } else {
            // A request still running for the row's previous item is dropped, so its error
            // listener can't show that item's emoji here.
            iv.dispose()
            iv.visibility = View.GONE
            tvEmoji.visibility = View.VISIBLE
            tvEmoji.text = emoji.ifEmpty { "🌿" }
        }
    }

    /**
     * Asks for one article of cat.id and opens its detail screen by id. If the category has no
     * article it shows a "no article" toast, and on Failure the toast shows the result's message.
     */
    fun openArticle(owner: LifecycleOwner, context: Context, repo: FlowerBaodianRepository, cat: FlowerCategoryDto) {
        owner.lifecycleScope.launch {
            when (val r = repo.articles(categoryId = cat.id, size = 1)) {
                is NetworkResult.Success -> {
                    val id = r.data.items.firstOrNull()?.id
                    if (id != null) {
                        ArticleDetailActivity.start(context, id)
                    } else {
                        Toast.makeText(context, R.string.baodian_no_article, Toast.LENGTH_SHORT).show()
                    }
                }
                is NetworkResult.Failure -> {
                    Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Applies two optional filters in order. A null parentTypeKey keeps all groups, otherwise only
     * items whose parentTypeValue maps through groupKey to that key remain. A blank query is then
     * ignored. Example: query " rose " is trimmed to "rose" and keeps "Desert Rose". When neither
     * filter applies, the input list itself is returned.
     */
    fun filterCarePlants(all: List<FlowerCategoryDto>, parentTypeKey: String?, query: String): List<FlowerCategoryDto> {
        var list = all
        if (parentTypeKey != null) {
            list = list.filter { CareParentTypeLabels.groupKey(it.parentTypeValue) == parentTypeKey }
        }
        val q = query.trim()
        if (q.isNotBlank()) {
            list = list.filter { it.name.contains(q, ignoreCase = true) }
        }
        return list
    }

    /**
     * Name-only variant of filterCarePlants: a blank or whitespace-only query returns the input
     * list unchanged, otherwise it is a trimmed, case-insensitive substring match on name.
     */
    fun filterWikiPlants(all: List<FlowerCategoryDto>, query: String): List<FlowerCategoryDto> {
        val q = query.trim()
        if (q.isBlank()) return all
        return all.filter { it.name.contains(q, ignoreCase = true) }
    }

    /**
     * Bookmarks are stored per article id in ArticleBookmarkStore. A category's star therefore
     * stands for whichever article the repository lists first for that category.
     */
    class ArticleBookmarkActions(
        private val owner: LifecycleOwner,
        private val repo: FlowerBaodianRepository,
        private val context: Context
    ) {
        fun bindStar(star: ImageView?, category: FlowerCategoryDto) {
            if (star == null) return
            // Reset to off before the async lookup so that a recycled row never keeps showing the
            // previous category's star.
            star.setImageResource(R.drawable.ic_bookmark_star_off)
            star.setOnClickListener { toggle(category, star) }
            // The tag records the category this row shows now. The lookup callback compares it by
            // reference, so results for a category the view no longer shows are ignored.
            star.tag = category
            // The lookup runs asynchronously, and the star turns on only when the category's first
            // article is already bookmarked and the row still shows that category.
            resolveArticleId(category) { id ->
                if (id != null && star.tag === category) {
                    val on = ArticleBookmarkStore.isBookmarked(id)
                    star.setImageResource(
                        if (on) R.drawable.ic_bookmark_star_on else R.drawable.ic_bookmark_star_off
                    )
                }
            }
        }

        /**
         * Fetches the first article id again instead of reusing bindStar's lookup, so a tap works
         * even before that lookup finishes. The icon and the toast both follow the new state
         * returned by ArticleBookmarkStore.toggle.
         */
        private fun toggle(category: FlowerCategoryDto, star: ImageView) {
            owner.lifecycleScope.launch {
                when (val r = repo.articles(categoryId = category.id, size = 1)) {
                    is NetworkResult.Success -> {
                        val id = r.data.items.firstOrNull()?.id
                        if (id == null) {
                            Toast.makeText(context, R.string.baodian_no_article, Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        val now = ArticleBookmarkStore.toggle(id)
                        star.setImageResource(
                            if (now) R.drawable.ic_bookmark_star_on else R.drawable.ic_bookmark_star_off
                        )
                        Toast.makeText(
                            context,
                            if (now) R.string.bookmark_added else R.string.bookmark_removed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    is NetworkResult.Failure -> {
                        Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Reports the first article id, or null. Any result other than Success also yields null,
         * so a failed request leaves the star off with no message. The callback runs in
         * lifecycleScope, whose main dispatcher lets it update views.
         */
        private fun resolveArticleId(category: FlowerCategoryDto, onResult: (Int?) -> Unit) {
            owner.lifecycleScope.launch {
                when (val r = repo.articles(categoryId = category.id, size = 1)) {
                    is NetworkResult.Success -> onResult(r.data.items.firstOrNull()?.id)
                    else -> onResult(null)
                }
            }
        }
    }

    /**
     * The caller supplies the layout, so every view except tv_name is looked up as optional, and
     * missing views are skipped at bind time.
     */
    class PlantAdapter(
        private val layout: Int,
        private var items: List<FlowerCategoryDto>,
        private val onClick: (FlowerCategoryDto) -> Unit,
        private val bookmarkActions: ArticleBookmarkActions? = null
    ) : RecyclerView.Adapter<PlantAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView? = v.findViewById(R.id.iv_icon)
            val emoji: TextView? = v.findViewById(R.id.tv_icon_emoji)
            val name: TextView = v.findViewById(R.id.tv_name)
            val meta: TextView? = v.findViewById(R.id.tv_meta)
            val star: ImageView? = v.findViewById(R.id.btn_article_bookmark)
        }

        /**
         * Replaces the whole list and rebinds every row. No diff is computed.
         */
        fun submit(list: List<FlowerCategoryDto>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val dto = items[position]
            holder.name.text = dto.name
            // Shows the label CareParentTypeLabels gives for the item's parentTypeValue in the
            // optional meta view.
            holder.meta?.text = CareParentTypeLabels.label(dto.parentTypeValue)
            val iv = holder.iv
            val emoji = holder.emoji
            // 布局可能不含缩略图控件
            if (iv != null && emoji != null) {
                bindThumb(dto, iv, emoji)
            }
            // The star is shown and bound only when actions were supplied. Otherwise it is hidden,
            // so a layout that contains the button doesn't show a star that does nothing.
            if (bookmarkActions != null) {
                holder.star?.visibility = View.VISIBLE
                bookmarkActions.bindStar(holder.star, dto)
            } else {
                holder.star?.visibility = View.GONE
            }
            // The listener captures this bind's dto. Rebinding a recycled row replaces the
            // listener, so a tap always reports the item now shown.
            holder.itemView.setOnClickListener { onClick(dto) }
        }

        override fun getItemCount(): Int = items.size
    }

    /** 简介卡片列表：两位序号、缩略图与收藏星标 */
    class WikiIntroAdapter(
        private var items: List<FlowerCategoryDto>,
        private val onClick: (FlowerCategoryDto) -> Unit,
        private val bookmarkActions: ArticleBookmarkActions? = null
    ) : RecyclerView.Adapter<WikiIntroAdapter.VH>() {

        /**
         * Unlike PlantAdapter's holder, this one uses the fixed item_wiki_intro_card layout and
         * requires the index, icon, emoji and name views. Only the star is optional.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val index: TextView = v.findViewById(R.id.tv_index)
            val iv: ImageView = v.findViewById(R.id.iv_icon)
            val emoji: TextView = v.findViewById(R.id.tv_icon_emoji)
            val name: TextView = v.findViewById(R.id.tv_name)
            val star: ImageView? = v.findViewById(R.id.btn_article_bookmark)
        }

        /**
         * Replaces the list and redraws all rows, which also renumbers the position-based indices.
         */
        fun submit(list: List<FlowerCategoryDto>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wiki_intro_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val dto = items[position]
            // The index is 1-based and zero-padded to at least two digits: position 0 shows "01",
            // position 8 shows "09", and position 99 shows "100".
            holder.index.text = "%02d".format(position + 1)
            holder.name.text = dto.name
            // Both thumbnail views are non-null here, so bindThumb always runs, with no layout
            // check as in PlantAdapter.
            bindThumb(dto, holder.iv, holder.emoji)
            if (bookmarkActions != null) {
                holder.star?.visibility = View.VISIBLE
                bookmarkActions.bindStar(holder.star, dto)
            } else {
                holder.star?.visibility = View.GONE
            }
            holder.itemView.setOnClickListener { onClick(dto) }
        }

        override fun getItemCount(): Int = items.size
    }
}
