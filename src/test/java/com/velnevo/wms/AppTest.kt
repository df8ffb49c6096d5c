package com.velnevo.wms

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Hosts the app as a phone would, with the server stand-in on 127.0.0.1:80 (stubs/hosts maps api.example there). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    lateinit var server: StubServer
    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** The database helper is a static singleton that outlives each test's app, so it starts afresh; sounds load as media. */
    @Before fun startHost() {
        server = StubServer.start()
        MyApplication.MyDatabaseOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (app as MyApplication).createTables()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }
    @After fun stopServer() = server.stop()

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Logs in as the seed's user without the login screen, as LoginActivity stores it. */
    fun loggedIn() = prefs("session").edit().putString("user", """{"NAME":"测试员","STORE_NAME":"一号店","USER_NAME":"test"}""").commit()

    /** Idles the main looper while the app's worker threads run, until [done] holds. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Waits for a showing dialog whose message contains [text], and returns it. */
    fun dialogWith(text: String): AlertDialog {
        waitFor { dialog()?.let { shadowOf(it).message?.toString()?.contains(text) } == true }
        return dialog()!!
    }

    fun ok(d: AlertDialog = dialog()!!) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The next activity that [a] starts, past the permission requests MainActivity makes on start. */
    fun started(a: Activity): Intent {
        var i: Intent? = null
        waitFor { i = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }; i != null }
        return i!!
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()

    /** The first view under [v], in layout order, that is a [cls]. */
    fun <T : View> find(v: View, cls: Class<T>): T? = if (cls.isInstance(v)) cls.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    /** Every visible text under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
