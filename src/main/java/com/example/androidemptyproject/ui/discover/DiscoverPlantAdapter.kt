/*
 * Shows plants in a RecyclerView after filtering them by name query, tag, status and an excluded
 * id, and for the timeline style inserts date header rows between groups. Both submit and filter
 * store their inputs and then rebuild the rows through applyFilter, so the newest list is always
 * combined with the newest filter. Binding fills whichever views the per-style layout contains and
 * picks the meta text by style. For the checklist style it also wires the checkbox to the stored
 * checked state and to onCheck. The companion's overdue helpers work without an adapter instance.
 */
package com.example.androidemptyproject.ui.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.dispose
import coil.load

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareChecklistPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 发现页列表共享 Adapter。筛选经 [filter] 驱动；
 * checklist_board 风格绑定复选框，勾选状态读自 CareChecklistPrefs，变化回调 [onCheck]。
 */
class DiscoverPlantAdapter(
    private val style: String,
    private val itemLayout: Int,
    private val onOpen: (Long) -> Unit,
    private val onCheck: ((PlantEntity, Boolean) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Display unit: in the timeline style a Header precedes each day's plants; in the other styles
     * rows are only PlantRow.
     */
    private sealed class Row {
        data class Header(val label: String) : Row()
        data class PlantRow(val plant: PlantEntity) : Row()
    }

    companion object {
        private const val VIEW_HEADER = 0
        private const val VIEW_PLANT = 1

        /** 从未照料视为逾期；间隔 <= 0 不计逾期。 */
        fun isOverdue(p: PlantEntity, now: Long = System.currentTimeMillis()): Boolean {
            if (p.waterIntervalDays <= 0) return false
            val lastCareAt = if (p.lastCareAt > 0) p.lastCareAt else 0L
            // Plants that were never cared for get Int.MAX_VALUE, so they are overdue for any
            // positive interval. For example, with a 7-day interval and last care 8 days ago, 8 >=
            // 7 gives overdue. toDays truncates, so 6.9 days counts as 6.
            val days = if (lastCareAt == 0L) Int.MAX_VALUE
            else TimeUnit.MILLISECONDS.toDays(now - lastCareAt).toInt()
            return days >= p.waterIntervalDays
        }

        /**
         * Each plant is checked against the current clock through the default now argument.
         */
        fun overdueCount(plants: List<PlantEntity>): Int {
            return plants.count { isOverdue(it) }
        }
    }

    /**
     * all keeps the unfiltered input; rows is the filtered, possibly header-interleaved list that
     * positions index into.
     */
    private var all: List<PlantEntity> = emptyList()
    private var rows: List<Row> = emptyList()
    private var query: String = ""
    private var tag: String? = null
    private var status: String? = null
    private var excludePlantId: Long? = null

    /**
     * Formatters are reused across binds: dateFmt gives the short month/day in the meta text, and
     * dayFmt gives the timeline group key.
     */
    private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    fun submit(plants: List<PlantEntity>) {
        this.all = plants
        applyFilter()
    }

    /**
     * excludeId defaults to null, so a call without it clears any exclusion set earlier.
     */
    fun filter(q: String, tagFilter: String?, statusFilter: String?, excludeId: Long? = null) {
        query = q
        tag = tagFilter
        status = statusFilter
        excludePlantId = excludeId
        applyFilter()
    }

    /**
     * Headers are excluded, so in the timeline style this is smaller than getItemCount.
     */
    fun visibleCount(): Int = rows.count { it is Row.PlantRow }

    private fun applyFilter() {
        val q = query
        val t = tag
        val s = status
        val ex = excludePlantId
        // All four conditions must hold. An empty query or a null tag, status or id places no
        // restriction. The name match ignores case, and the tag must equal an element of tagList
        // exactly.
        val filtered = all.filter { p ->
            (q.isEmpty() || p.name.contains(q, true)) &&
                (t == null || p.tagList().contains(t)) &&
                (s == null || p.status == s) &&
                (ex == null || p.id != ex)
        }
        rows = if (DiscoverBrowseStyles.useTimeline(style)) {
            // timeline_care：按照料日期(最近在前)分组
            val groups = filtered.sortedByDescending { it.lastCareAt }
                .groupBy { if (it.lastCareAt > 0) dayFmt.format(Date(it.lastCareAt)) else "—" }
            buildList {
                groups.forEach { (day, plants) ->
                    add(Row.Header(day))
                    plants.forEach { add(Row.PlantRow(it)) }
                }
            }
        } else {
            filtered.map { Row.PlantRow(it) }
        }
        // The whole list is rebound on every filter or submit call.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Header -> VIEW_HEADER
        is Row.PlantRow -> VIEW_PLANT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_HEADER) {
            // The header layout is fixed; only plant rows use the style's itemLayout.
            HeaderVH(inflater.inflate(R.layout.item_plant_timeline_header, parent, false))
        } else {
            PlantVH(inflater.inflate(itemLayout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderVH).section.text = row.label
            is Row.PlantRow -> bindPlant((holder as PlantVH).itemView, row.plant)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Each view lookup tolerates null, so one bind routine serves every layout, including those
     * without a meta, icon or checkbox view.
     */
    private fun bindPlant(itemView: View, p: PlantEntity) {
        val ctx = itemView.context
        itemView.findViewById<TextView>(R.id.tv_name)?.text = p.name
        itemView.findViewById<TextView>(R.id.tv_meta)?.text = metaText(ctx, p)

        val iv = itemView.findViewById<ImageView>(R.id.iv_icon)
        if (iv != null) {
            if (!p.coverUri.isNullOrEmpty()) {
                iv.load(p.coverUri) {
                    crossfade(true)
                    placeholder(R.drawable.bg_field_rounded)
                }
            } else {
                // Disposing drops the request for the previous plant the row showed, which Coil
                // would otherwise rerun when the row is attached.
                iv.dispose()
                iv.setImageDrawable(null)
                iv.setBackgroundResource(R.drawable.bg_field_rounded)
            }
        }

        val cb = itemView.findViewById<CheckBox>(R.id.cb_done)
        if (cb != null && DiscoverBrowseStyles.useChecklist(style)) {
            // Removing the listener first stops the recycled row's previous listener from
            // reporting the programmatic isChecked change to onCheck as a user tap.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = CareChecklistPrefs.isChecked(p.id)
            cb.setOnCheckedChangeListener { _, checked -> onCheck?.invoke(p, checked) }
        }

        // Set on every bind so a recycled row opens its current plant.
        itemView.setOnClickListener { onOpen(p.id) }
    }

    /**
     * For example, "cycle_table" yields "status · M/d · interval", with the never-cared string in
     * place of the date when lastCareAt is 0.
     */
    private fun metaText(ctx: Context, p: PlantEntity): String = when (style) {
        "cycle_table" -> buildString {
            append(PlantDisplayHelper.statusLabel(ctx, p.status))
            append(" · ").append(
                if (p.lastCareAt > 0) dateFmt.format(Date(p.lastCareAt))
                else ctx.getString(R.string.plants_never_cared),
            )
            append(" · ").append(ctx.getString(R.string.plants_interval_days, p.waterIntervalDays))
        }
        "interval_split" -> buildString {
            append(ctx.getString(R.string.plants_interval_days, p.waterIntervalDays))
            if (isOverdue(p)) append(" · ").append(ctx.getString(R.string.plants_overdue_tag))
        }
        "checklist_board" -> ctx.getString(R.string.plants_interval_days, p.waterIntervalDays)
        "stack_stat_table" -> locationOrNote(p).ifBlank {
            // Used only when both the location and the note are blank.
            if (p.lastCareAt > 0) dateFmt.format(Date(p.lastCareAt)) else ctx.getString(R.string.plants_never_cared)
        }
        "mood_focus", "bloom_grid", "cover_wall", "notebook_index" ->
            PlantDisplayHelper.statusLabel(ctx, p.status)
        else -> if (p.lastCareAt > 0) dateFmt.format(Date(p.lastCareAt))
        else ctx.getString(R.string.plants_never_cared)
    }

    /** 反射读取可选的 location 字段，为空时退回 note。 */
    private fun locationOrNote(p: PlantEntity): String {
        // Any failure to find or read the field, or a non-String value, is absorbed here and
        // becomes an empty string, so the note is used instead.
        val loc = runCatching {
            val f = PlantEntity::class.java.getDeclaredField("location")
            f.get(p) as? String
        }.getOrNull().orEmpty()
        return loc.ifBlank { p.note ?: "" }
    }

    private class PlantVH(v: View) : RecyclerView.ViewHolder(v)
    private class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Looked up once when the holder is created rather than on each bind.
         */
        val section: TextView = v.findViewById(R.id.tv_section)
    }
}
