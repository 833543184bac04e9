/*
 * Renders the user's profile page: a header with name, level and avatar, three stat tiles, a
 * check-in card with a bottom sheet, shortcut rows, and up to five plants. Plant and monthly care
 * counts come from repository flows collected while the view is started. The check-in streak is
 * read from FeaturePrefs in refreshAll, in the dialog and after a check-in. All three values are
 * cached in fields that refreshHeader and updateHeaderStats render, so each path that changes a
 * field calls both afterwards. refreshAll runs on view creation, on each resume and whenever the
 * login screen returns.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MineLevelHelper
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.CheckInDayUi
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.WikiBookmarkStore
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tab shortcuts cast the host to MainActivity with as?, so under any other host activity those
 * taps do nothing.
 */
class MineFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read only by the flow collection launched there, so it is
     * never touched before a view exists.
     */
    private lateinit var localRepo: LocalDataRepository
    /**
     * Starts at 0 and is overwritten from FeaturePrefs by refreshAll, bindDialog and a successful
     * check-in.
     */
    private var streak = 0
    /**
     * Both counts stay 0 until the combined flows emit for the first time, so the tiles and level
     * briefly show zero counts.
     */
    private var monthCare = 0
    private var plantCount = 0
    /**
     * Held by the fragment, not the view, so the same adapter and its list are attached to each
     * new RecyclerView after view recreation; a tap opens the detail screen with the plant id.
     */
    private val plantAdapter = MinePlantAdapter { id ->
        startActivity(PlantDetailActivity.intent(requireContext(), id))
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; the header is refreshed whatever result the login screen
     * returns.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshAll() }

    /**
     * The result is ignored; a new plant reaches this page only through the collected flows or the
     * next onResume.
     */
    private val addLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBars.applyImmersiveTabHeroIfPresent(view)
        localRepo = LocalDataRepository(requireContext())

        view.findViewById<RecyclerView>(R.id.rv_mine_plants).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = plantAdapter
            isNestedScrollingEnabled = false
        }

        view.findViewById<View>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(requireContext(), MineSettingsActivity::class.java))
        }

        view.findViewById<TextView>(R.id.btn_login).setOnClickListener { goLogin() }
        view.findViewById<TextView>(R.id.tv_nickname).setOnClickListener {
            // Once logged in, tapping the nickname does nothing.
            if (!UserPrefs.isLoggedIn) goLogin()
        }

        // One lambda serves both the card and its button, so they always open the same dialog.
        val openCheckIn = { showCheckInDialog() }
        view.findViewById<View>(R.id.card_checkin).setOnClickListener { openCheckIn() }
        view.findViewById<TextView>(R.id.btn_checkin).setOnClickListener { openCheckIn() }

        view.findViewById<View>(R.id.row_messages).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_hub)
        }

        view.findViewById<TextView>(R.id.quick_plants).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_discover)
        }
        view.findViewById<TextView>(R.id.quick_add).setOnClickListener {
            addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
        }
        view.findViewById<TextView>(R.id.quick_baodian).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_category)
        }
        view.findViewById<TextView>(R.id.quick_care).setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule("care")
        }
        view.findViewById<TextView>(R.id.quick_wiki).setOnClickListener {
            WikiListActivity.start(requireContext())
        }
        view.findViewById<TextView>(R.id.btn_view_all_plants).setOnClickListener {
            (activity as? MainActivity)?.openTab(R.id.tab_discover)
        }

        // Each tile gets its label and click action once here; its number is written later by
        // updateHeaderStats.
        bindStatTile(
            view.findViewById(R.id.stat_plants),
            getString(R.string.mine_stat_plants)
        ) { (activity as? MainActivity)?.openTab(R.id.tab_discover) }

        bindStatTile(
            view.findViewById(R.id.stat_care),
            getString(R.string.mine_stat_month_care)
        ) { (activity as? MainActivity)?.openTab(R.id.tab_discover) }

        bindStatTile(
            view.findViewById(R.id.stat_streak),
            getString(R.string.mine_stat_checkin)
        ) { showCheckInDialog() }

        // repeatOnLifecycle cancels the collection on STOP and restarts it on START, so nothing is
        // collected while the page is hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only the first five plants are shown on this page
                combine(
                    localRepo.observePlantCount(),
                    localRepo.observeMonthCareCount(),
                    localRepo.observePlants()
                ) { count, care, plants ->
                    Triple(count, care, plants.take(5))
                }.collect { (count, care, plants) ->
                    plantCount = count
                    monthCare = care
                    // refreshHeader runs first because the level depends on the counts just
                    // stored, and updateHeaderStats then copies them into the tiles.
                    refreshHeader()
                    updateHeaderStats()
                    plantAdapter.submit(plants)
                    // The safe calls skip views the layout might not contain, and exactly one of
                    // the two views is visible for a given list.
                    view.findViewById<TextView>(R.id.tv_plants_empty)?.isVisible = plants.isEmpty()
                    view.findViewById<RecyclerView>(R.id.rv_mine_plants)?.isVisible = plants.isNotEmpty()
                }
            }
        }

        // onResume will also call refreshAll right after this, so the header is filled twice on
        // first display.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    private fun refreshAll() {
        // Returns early when no view exists, for example if the login result arrives after the
        // view was destroyed.
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_messages_sub).text = getString(
            R.string.mine_bookmarks_fmt,
            WikiBookmarkStore.count(),
            ArticleBookmarkStore.count()
        )

        root.findViewById<View>(R.id.content_logged_in).isVisible = true
        root.findViewById<View>(R.id.content_logged_out).isVisible = false

        // The streak is read fresh each time, so a check-in made elsewhere shows up on the next
        // resume.
        streak = FeaturePrefs.getCheckInStreak()
        root.findViewById<TextView>(R.id.tv_checkin_streak).text =
            getString(R.string.mine_checkin_streak, streak)
        // The card button stays disabled for the rest of the day once today is checked in.
        root.findViewById<TextView>(R.id.btn_checkin).isEnabled = !FeaturePrefs.isCheckedInToday()

        refreshHeader()
        updateHeaderStats()
    }

    private fun refreshHeader() {
        val root = view ?: return
        val loggedIn = UserPrefs.isLoggedIn
        val name = if (loggedIn) {
            // A blank nickname falls back to the masked phone number.
            UserPrefs.nickname.ifBlank { UserPrefs.maskPhone(UserPrefs.userPhone) }
        } else {
            getString(R.string.mine_not_logged_in)
        }
        root.findViewById<TextView>(R.id.tv_nickname).text = name
        // The level is computed only here, from the streak, plantCount and monthCare held when
        // refreshHeader runs. Flow updates call it again, so the level follows the counts.
        val level = if (loggedIn) MineLevelHelper.computeLevel(streak, plantCount, monthCare) else 0
        // Logged-out users see "-" instead of a number, so the 0 computed for them is never shown.
        root.findViewById<TextView>(R.id.tv_level).text =
            getString(R.string.mine_level, if (loggedIn) level.toString() else "-")

        val avatar = root.findViewById<ImageView>(R.id.iv_avatar)
        val avatarUrl = UserPrefs.avatar
        // Coil loads a non-blank URL with a crossfade over a placeholder; otherwise the launcher
        // icon is shown centred inside the view.
        if (loggedIn && !avatarUrl.isNullOrBlank()) {
            avatar.load(avatarUrl) {
                crossfade(true)
                placeholder(R.drawable.bg_card_rounded)
            }
        } else {
            avatar.setImageResource(R.mipmap.ic_launcher)
            avatar.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }

    /**
     * Sets only the label and click handler; a tile's value is written by updateHeaderStats.
     */
    private fun bindStatTile(tile: View, label: String, onClick: () -> Unit) {
        tile.findViewById<TextView>(R.id.tv_stat_label).text = label
        tile.setOnClickListener { onClick() }
    }

    /**
     * Writes the three cached fields and the achievement line using the monthly care count; the
     * achievement view is optional, hence the safe call.
     */
    internal fun updateHeaderStats() {
        val root = view ?: return
        root.findViewById<View>(R.id.stat_plants).findViewById<TextView>(R.id.tv_stat_value)
            .text = plantCount.toString()
        root.findViewById<View>(R.id.stat_care).findViewById<TextView>(R.id.tv_stat_value)
            .text = monthCare.toString()
        root.findViewById<View>(R.id.stat_streak).findViewById<TextView>(R.id.tv_stat_value)
            .text = streak.toString()
        root.findViewById<TextView>(R.id.tv_achievement)?.text =
            getString(R.string.mine_achievement_fmt, monthCare)
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    /**
     * A new sheet is built on every call and no reference is kept, so each tap opens an
     * independent dialog.
     */
    private fun showCheckInDialog() {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.dialog_check_in, null)
        dialog.setContentView(sheet)
        bindDialog(sheet)
        dialog.show()
    }

    /**
     * Can run again on the same sheet after a check-in, so it re-reads the streak and clears the
     * day row before adding cells.
     */
    private fun bindDialog(sheet: View) {
        streak = FeaturePrefs.getCheckInStreak()
        sheet.findViewById<TextView>(R.id.tv_dialog_sub).text =
            getString(R.string.mine_checkin_dialog_sub, streak)

        val daysRow = sheet.findViewById<LinearLayout>(R.id.checkin_days_row)
        daysRow.removeAllViews()
        // One cell per entry returned, in the returned order, each sharing the row width.
        val days = FeaturePrefs.recentCheckInStatus(7)
        val inflater = LayoutInflater.from(requireContext())
        days.forEach { day ->
            daysRow.addView(buildDayCell(inflater, daysRow, day))
        }

        val btn = sheet.findViewById<TextView>(R.id.btn_dialog_checkin)
        val done = FeaturePrefs.isCheckedInToday()
        btn.text = if (done) getString(R.string.mine_checkin_today_done)
        else getString(R.string.mine_checkin_do_now)
        btn.isEnabled = !done
        // The background follows the enabled state so a finished check-in looks disabled, not just
        // inert.
        btn.setBackgroundResource(if (done) R.drawable.bg_btn_disabled else R.drawable.bg_primary_button)

        btn.setOnClickListener {
            // Guards against a second tap before the sheet is rebound, so a check-in happens at
            // most once a day from here.
            if (FeaturePrefs.isCheckedInToday()) return@setOnClickListener
            // performCheckIn returns the new streak, which replaces the cached field before the
            // toast and header use it.
            streak = FeaturePrefs.performCheckIn()
            Toast.makeText(
                requireContext(),
                getString(R.string.mine_checkin_success, streak),
                Toast.LENGTH_SHORT
            ).show()
            // The card is updated directly because refreshAll does not run here; safe calls cover
            // a dialog outliving the view.
            view?.findViewById<TextView>(R.id.tv_checkin_streak)?.text =
                getString(R.string.mine_checkin_streak, streak)
            view?.findViewById<TextView>(R.id.btn_checkin)?.isEnabled = false
            // Rebinding shows the done label, the disabled button and today's day marked as
            // checked.
            bindDialog(sheet)
            refreshHeader()
            updateHeaderStats()
        }
    }

    /**
     * Width 0 with weight 1 makes every cell an equal share of the row, e.g. seven cells each take
     * a seventh.
     */
    private fun buildDayCell(
        inflater: LayoutInflater,
        parent: LinearLayout,
        day: CheckInDayUi
    ): View {
        val cell = inflater.inflate(R.layout.item_check_in_day, parent, false)
        cell.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        cell.findViewById<TextView>(R.id.tv_week).text = day.weekLabel
        cell.findViewById<TextView>(R.id.tv_date).text = day.labelDate
        val dot = cell.findViewById<View>(R.id.dot_unchecked)
        val check = cell.findViewById<ImageView>(R.id.iv_checked)
        // Exactly one of the dot and the tick is visible per cell.
        if (day.checked) {
            dot.isVisible = false
            check.isVisible = true
        } else {
            dot.isVisible = true
            check.isVisible = false
        }
        // Only today's cell gets a rounded outline; the stroke width of 2 is in pixels, as
        // setStroke takes pixels.
        if (day.isToday) {
            cell.background = GradientDrawable().apply {
                cornerRadius = 12f
                setStroke(2, ContextCompat.getColor(requireContext(), R.color.brand_primary))
            }
        }
        return cell
    }

    /**
     * Displays the plants handed to submit as cards and reports the tapped plant's id through
     * onOpen.
     */
    class MinePlantAdapter(
        private val onOpen: (Long) -> Unit
    ) : RecyclerView.Adapter<MinePlantAdapter.VH>() {

        private var items = listOf<PlantEntity>()
        /**
         * Formats month and day without padding, so March 5 becomes "3/5".
         */
        private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)

        /**
         * The list is replaced whole and every row rebound, with no diffing or item animations.
         */
        fun submit(list: List<PlantEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_plant_card, parent, false)
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            val ctx = holder.itemView.context
            holder.name.text = p.name
            holder.status.text = PlantDisplayHelper.statusLabel(ctx, p.status)
            val tint = ContextCompat.getColor(ctx, PlantDisplayHelper.statusDotColorRes(p.status))
            holder.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(tint)
            }
            // Date takes milliseconds since the epoch; 0 or below counts as never cared for.
            holder.careHint.text = if (p.lastCareAt > 0L) {
                dateFmt.format(Date(p.lastCareAt))
            } else {
                ctx.getString(R.string.plants_never_cared)
            }
            // The shared card layout has a record count and a pin button that this list never
            // shows.
            holder.recordCount.isVisible = false
            holder.pin.isVisible = false
            // Without a cover the row loads nothing: that replaces the request for the previous
            // plant the row showed, which Coil would rerun when the row is attached, and clears it.
            p.coverUri?.takeIf { it.isNotEmpty() }?.let { uri ->
                holder.avatar.load(uri) { crossfade(true) }
            } ?: holder.avatar.load(null)
            // The listener is reset on each bind so a recycled row opens the plant it now shows.
            holder.itemView.setOnClickListener { onOpen(p.id) }
        }

        /**
         * Looks up each child view once when the row is created, so binding does no searches.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.iv_avatar)
            val name: TextView = v.findViewById(R.id.tv_name)
            val status: TextView = v.findViewById(R.id.tv_status)
            val dot: View = v.findViewById(R.id.dot_status)
            val careHint: TextView = v.findViewById(R.id.tv_care_hint)
            val recordCount: TextView = v.findViewById(R.id.tv_record_count)
            val pin: ImageView = v.findViewById(R.id.btn_pin)
        }
    }
}
