/*
 * Covers the start of the app: the login form, the version check MainActivity makes on launch, and
 * the update download that may follow. Each test launches an activity, answers dialogs found by
 * their text and checks which activity was started next. The shared server fixture supplies the
 * user, the version config and the update file, and it is stopped or replaced to make a step fail.
 */
package com.velnevo.wms

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import com.velnevo.wms.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import android.os.Environment

class SessionTest : AppTest() {
    /** An empty password is refused; the seed's user logs in and lands on MainActivity. */
    @Test fun logIn() {
        val login = launch(LoginActivity::class.java).get()
        // Only the account is filled in, so the empty password is refused.
        login.findViewById<EditText>(R.id.account).setText("test")
        login.findViewById<Button>(R.id.login_btn).performClick()
        ok(dialogWith("请输入密码"))
        login.findViewById<EditText>(R.id.password).setText("123456")
        login.findViewById<Button>(R.id.login_btn).performClick()
        ok(dialogWith("登录成功"))
        // The login screen finishes itself once the login succeeds.
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The stored session holds the seed user's display name.
        assertTrue(prefs("session").getString("user", "")!!.contains("测试员"))
    }

    /** On start the version matches, so the login check opens LoginActivity; so does a failed version check. */
    @Test fun startChecksVersionThenLogin() {
        val main = launch(MainActivity::class.java).get()
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
        // With the server stopped the version check fails, and the app still moves on to the
        // login.
        server.stop()
        assertEquals(LoginActivity::class.java.name, started(launch(MainActivity::class.java).get()).component!!.className)
    }

    /** A newer version on the server is downloaded to 25boy/ckzs.apk and its installer started. */
    @Test fun newerVersionDownloadsAndInstalls() {
        loggedIn()
        // 1.14 is newer than the installed 1.13, so the update dialog appears with this
        // description.
        server.data.config.version = "1.14"
        server.data.config.desc = "新版本"
        val main = launch(MainActivity::class.java).get()
        ok(dialogWith("新版本"))
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started(main).action)
        // The downloaded file must exist under external storage and must not be empty.
        assertTrue(File(Environment.getExternalStorageDirectory(), "25boy/ckzs.apk").length() > 0)
    }

    /** Keys on the progress start no login; a download answered 404 installs nothing, says so and goes on to the login. */
    @Test fun failedDownloadGoesOnToLogin() {
        server.data.config.version = "1.14"
        server.data.config.desc = "新版本"
        val main = launch(MainActivity::class.java).get()
        val d = dialogWith("新版本")
        server.stop()
        // The latch holds back the 404 reply until the keys have been pressed, so the progress
        // dialog is still open for them.
        val gate = CountDownLatch(1)
        val notFound = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
            createContext("/") { gate.await(); it.sendResponseHeaders(404, 9); it.responseBody.use { b -> b.write("not found".toByteArray()) } }
            start()
        }
        try {
            ok(d)
            waitFor { dialog() is ProgressDialog }
            // Volume-up pressed and released on the progress dialog must not start the login
            // early.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dialog()!!.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP))
            gate.countDown()
            dialogWith("下载失败")
            assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
            idle()
            // Drains every remaining started intent; apart from permission requests there must be
            // none, so no installer and no second login.
            assertNull(generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS })
        } finally { notFound.stop(0) }
    }
}
