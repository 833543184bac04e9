/*
 * Hosts five bottom-navigation tabs, each backed by a fragment that is created on first visit and
 * then kept alive by hiding and showing rather than replacing. Every tab change runs through
 * switchTab, which hides the other fragments, adds or shows the target, then updates currentTabId,
 * the nav highlight and the decor image. A module key can be parked in pendingBaodianModule before
 * the category tab opens, and consumePendingBaodianModule hands it out once. The selected tab
 * survives recreation through the saved-state bundle, and Back returns to home before offering to
 * exit.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.privacy.PrivacyGuideDialog
import com.example.androidemptyproject.ui.widget.BottomNavTabView
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.SystemBars

class MainActivity : AppCompatActivity() {

    /** 从宝典首页模块入口跳转时，进入分类等待展开的模块 key */
    var pendingBaodianModule: String? = null
        private set

    /** 切换到指定底部标签；已在该标签则忽略 */
    fun openTab(tabId: Int) {
        if (tabId != currentTabId) switchTab(tabId)
    }

    /** 从宝典入口打开分类 Tab，并记录要展开的模块 key */
    fun openBaodianModule(moduleCode: String) {
        pendingBaodianModule = moduleCode
        // If the category tab is already current, openTab skips switchTab, so this direct call is
        // what still delivers the new key in that case.
        openTab(R.id.tab_category)
        (supportFragmentManager.findFragmentByTag(TAG_CATEGORY) as? CategoryFragment)
            ?.applyPendingModule()
    }

    /** 取出并清空待展开模块 */
    fun consumePendingBaodianModule(): String? {
        // Read-then-clear, so a second call returns null until another module is parked.
        val m = pendingBaodianModule
        pendingBaodianModule = null
        return m
    }

    /**
     * Starts as home, but on a fresh launch switchTab still runs for home because no home fragment
     * exists yet, so its early return is not taken.
     */
    private var currentTabId = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        with(SystemBars) {
            findViewById<View>(R.id.fragment_container).applySystemBarInsets(horizontal = true)
            findViewById<View>(R.id.bottom_nav_bar).applySystemBarInsets(bottom = true, horizontal = true)
        }

        for (tab in TABS) {
            val navTab = findViewById<BottomNavTabView>(tab.id)
            navTab.bind(iconRes = tab.iconRes, label = getString(tab.labelRes))
            navTab.setOnClickListener { switchTab(tab.id) }
        }

        // After recreation the FragmentManager restores the tagged fragments, so switchTab finds
        // them and shows the saved tab instead of adding a duplicate.
        if (savedInstanceState == null) {
            // 首次进入显式选中首页，触发 decor 背景初始贴图
            switchTab(R.id.tab_home)
        } else {
            // A saved id that matches no entry in TABS falls back to home, because tagFor would
            // otherwise return null and switchTab would leave no tab shown.
            switchTab(migrateTabId(savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_home)))
        }

        // 仅注册一次；通过引用 currentTabId 动态判断是否为首页
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is always enabled and reads currentTabId at press time, so one
            // registration serves every tab.
            override fun handleOnBackPressed() {
                // 非首页：优先返回首页
                if (currentTabId != HOME_TAB_ID) {
                    switchTab(HOME_TAB_ID)
                    return
                }
                // 首页：弹出退出确认
                showExitConfirmDialog()
            }
        })

        // 首次启动弹出隐私指引：同意后记住不再弹出，不同意则退出应用
        if (!FeaturePrefs.isPrivacyAgreed()) {
            PrivacyGuideDialog.show(this, onAgreed = { FeaturePrefs.setPrivacyAgreed() }, onDisagreed = { finish() })
        }
    }

    private fun showExitConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.exit_app_title)
            .setMessage(getString(R.string.exit_app_message, getString(R.string.app_name)))
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.exit_app_confirm) { _, _ -> finish() }
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the restore path in onCreate can read it under KEY_TAB_ID.
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // Ids without a tab entry are ignored with no transaction and no state change.
        val targetTag = tagFor(tabId) ?: return
        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // 避免重复点击同一标签或回到已可见且已是当前选中的标签时做无效 fragment 事务
        if (targetFragment != null && targetFragment.isVisible && currentTabId == tabId) {
            return
        }

        val tx = supportFragmentManager.beginTransaction()
        // 用 hide/show 切换，保留 Fragment 状态
        for (t in ALL_TAGS) {
            val f = supportFragmentManager.findFragmentByTag(t) ?: continue
            // Identity check against the target; every other existing fragment is hidden,
            // including ones already hidden.
            if (f !== targetFragment) tx.hide(f)
        }
        if (targetFragment == null) {
            // First visit builds the fragment through the tab's factory; later visits only show
            // the instance kept under targetTag.
            tx.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            tx.show(targetFragment)
        }
        // commit schedules the transaction, so the state and view updates below run before the
        // fragments actually change.
        tx.commit()

        currentTabId = tabId
        updateNavSelection(tabId)
        updateTabDecor(tabId)
        // 切到分类标签时消费待展开模块
        if (tabId == R.id.tab_category && pendingBaodianModule != null) {
            (supportFragmentManager.findFragmentByTag(TAG_CATEGORY) as? CategoryFragment)
                ?.applyPendingModule()
        }
    }

    private fun updateNavSelection(selectedTabId: Int) {
        for (tab in TABS) {
            findViewById<BottomNavTabView>(tab.id).isSelected = (tab.id == selectedTabId)
        }
    }

    private fun updateTabDecor(tabId: Int) {
        // The decor view is optional; if the layout lacks it, tab switching continues without a
        // background change.
        val decor = findViewById<ImageView?>(R.id.decor_bg_image) ?: return
        decor.setImageResource(TabDecorBackground.decorForTab(tabId))
    }

    private fun createFragment(tabId: Int): Fragment {
        // Reached only for ids that tagFor already matched, so the error is thrown only if TABS
        // has no entry for the id.
        return TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    private fun migrateTabId(tabId: Int): Int =
        if (TABS.any { it.id == tabId }) tabId else R.id.tab_home

    /**
     * One row per tab: the nav view id, the FragmentManager tag, icon and label resources, and a
     * factory run once per fragment creation.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        private const val TAG_HOME = "tag_home"
        private const val TAG_DISCOVER = "tag_discover"
        private const val TAG_HUB = "tag_hub"
        private const val TAG_CATEGORY = "tag_category"
        private const val TAG_MINE = "tag_mine"

        private val HOME_TAB_ID = R.id.tab_home

        /**
         * Lookups use firstOrNull, so ids and tags must be unique; list order is the order in
         * which nav views are bound.
         */
        private val TABS: List<Tab> = listOf(
            Tab(R.id.tab_home, TAG_HOME, R.drawable.ic_tab_home, R.string.tab_home) { HomeFragment() },
            Tab(R.id.tab_discover, TAG_DISCOVER, R.drawable.ic_tab_discover, R.string.tab_discover) { DiscoverFragment() },
            Tab(R.id.tab_hub, TAG_HUB, R.drawable.ic_mod_flower_cal, R.string.tab_hub) { BookmarkFragment() },
            Tab(R.id.tab_category, TAG_CATEGORY, R.drawable.ic_tab_category, R.string.tab_category) { CategoryFragment() },
            Tab(R.id.tab_mine, TAG_MINE, R.drawable.ic_tab_mine, R.string.tab_mine) { MineFragment() },
        )

        /**
         * Derived from TABS so the hide loop in switchTab covers every tab, including ones added
         * later.
         */
        private val ALL_TAGS: List<String> = TABS.map { it.tag }
    }
}
