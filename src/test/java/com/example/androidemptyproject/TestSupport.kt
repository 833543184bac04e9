package com.example.androidemptyproject

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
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

/** The text of the TextView [id] inside this view. */
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The laid-out item view at adapter position [i]. */
fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

/** Taps the bottom tab [tabId] and returns the view of its fragment, tagged [tag], once [ready] holds for it. */
fun MainActivity.showTab(tabId: Int, tag: String, ready: (View) -> Boolean = { true }): View {
    findViewById<View>(tabId).performClick()
    idleUntil(tag) { supportFragmentManager.findFragmentByTag(tag)?.view?.let(ready) == true }
    return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
}

/** Points the app at a port where nothing listens; the next test's setup points it back at the stand-in. */
fun pointAtNoServer() {
    System.setProperty(StubServer.BASE_URL_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/")
}

/**
 * A proxy in front of the server stand-in that holds the GET requests whose path and query match
 * [hold] until [release], so that a later request answers first. Services made while it is open
 * talk to it.
 */
class HoldingProxy(private val hold: (String) -> Boolean) : AutoCloseable {
    private val target = StubServer.start()
    private val gate = CountDownLatch(1)
    private val answered = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/api/") { ex ->
            val uri = ex.requestURI.toString().removePrefix("/api/")
            val held = hold(uri)
            try {
                if (held) gate.await()
                val conn = URL(target + uri).openConnection() as HttpURLConnection
                val body = (conn.errorStream ?: conn.inputStream).readBytes()
                ex.sendResponseHeaders(conn.responseCode, body.size.toLong())
                ex.responseBody.write(body)
            } catch (_: IOException) {
                // The app gave up on the request.
            } finally {
                ex.close()
                if (held) answered.countDown()
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    init {
        System.setProperty(StubServer.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/api/")
    }

    /** Answers the held requests, then runs the main looper long enough for the app to take the answer. */
    fun release() {
        gate.countDown()
        answered.await(10, TimeUnit.SECONDS)
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    override fun close() {
        gate.countDown()
        server.stop(0)
        StubServer.start()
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
