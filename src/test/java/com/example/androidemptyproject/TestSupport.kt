package com.example.androidemptyproject

import android.os.Looper
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.FeaturePrefs
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the main looper, and lets background work go on, until [done] holds. */
fun idleUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * Every test talks to the server stand-in, and gets a new database file: the app's one Room
 * instance is dropped after each test.
 */
abstract class AppTestBase {
    @Before
    fun startServer() {
        StubServer.start()
    }

    @After
    fun dropDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Starts the app as a returning user, past the privacy guide. */
    fun launchMain(): MainActivity {
        FeaturePrefs.setPrivacyAgreed()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
