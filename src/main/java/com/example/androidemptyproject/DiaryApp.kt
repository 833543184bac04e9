/*
 * Passes the application itself to the init of six preference and bookmark stores when the process
 * starts. Application.onCreate runs before any activity is created, so these stores are ready
 * before any screen reads from them.
 */
package com.example.androidemptyproject

import android.app.Application
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.CareChecklistPrefs
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.PlantTagPrefs
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.WikiBookmarkStore

/**
 * 应用入口（清单中登记）：启动时为各 SharedPreferences 存取对象准备好 Context。
 */
class DiaryApp : Application() {
    override fun onCreate() {
        super.onCreate()
        UserPrefs.init(this)
        FeaturePrefs.init(this)
        ArticleBookmarkStore.init(this)
        WikiBookmarkStore.init(this)
        CareChecklistPrefs.init(this)
        PlantTagPrefs.init(this)
    }
}
