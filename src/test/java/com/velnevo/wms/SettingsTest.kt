/*
 * Exercises the settings page reached from the bottom navigation, and checks that each control
 * stores its preference and changes later behaviour. settings() logs in, launches MainActivity
 * into main and returns the view of the nav host's current fragment. Tests then click controls,
 * read the setting preferences, and open scanners or help screens from the intents main or the
 * help list started.
 */
package com.velnevo.wms

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import cn.jzvd.JZVideoPlayerStandard
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnevo.wms.activity.LoginActivity
import com.velnevo.wms.activity.PdaActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.activity.VideoExplainActivity
import com.velnevo.wms.activity.VideoPlayActivity
import com.velnevo.wms.ui.base.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The settings page (NotificationsFragment): session, switches, scan interval, record mode, line, help videos. */
class SettingsTest : AppTest() {
    /**
     * Set by settings(), so every test calls that first.
     */
    private lateinit var main: MainActivity

    /** Opens the settings page from the bottom navigation. */
    private fun settings(): View {
        loggedIn()
        main = launch(MainActivity::class.java).get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_set
        // Lets the navigation finish before the current fragment is looked up.
        idle()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The fragment shown in the nav host after the bottom-navigation change; requireView
        // throws if it has no view yet.
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    /**
     * Each click is followed by idle, so its effects are in place before the test reads them.
     */
    private fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }
    private fun setting() = prefs("setting")
    /**
     * Row count of a table, read through the database helper's shared instance.
     */
    private fun count(table: String) = MyApplication.MyDatabaseOpenHelper.getInstance(app).use { rawQuery("SELECT id FROM $table", null).use { it.count } }
    private fun toolbarScan(): String {
        // Returns the class named by the intent the toolbar scan button started, so only the
        // choice of scanner is checked.
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        return started(main).component!!.className
    }

    /** The page shows who is logged in and the version; logging out clears the session and opens the login. */
    @Test fun userVersionAndLogout() {
        val v = settings()
        assertEquals("测试员", v.findViewById<TextView>(R.id.user_name).text.toString())
        // 1.13 is the installed version; SessionTest sets 1.14 on the server to make it look
        // newer.
        assertEquals("1.13", v.findViewById<TextView>(R.id.version_no).text.toString())
        click(v, R.id.logout_btn)
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
        assertEquals("", prefs("session").getString("user", ""))
    }

    /** Voice report off is stored, and a scanner opened afterwards sets up no speech. */
    @Test fun voiceReportSwitch() {
        val v = settings()
        click(v, R.id.is_voice_report)
        assertFalse(setting().getBoolean("is_voice_report", true))
        // Earlier speech instances are cleared, so a null below can only mean this scanner made
        // none.
        ShadowTextToSpeech.reset()
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        Robolectric.buildActivity(ScanActivity::class.java, started(main)).setup()
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /** With volume-down deletion off, volume-down in the scanner keeps the last scan. */
    @Test fun volumeDownDeleteSwitch() {
        val v = settings()
        click(v, R.id.is_voice_down_del_item)
        assertFalse(setting().getBoolean("is_voice_down_del_item", true))
        // Zero interval and the in-stock document are stored before navigating, the way ScanTest's
        // openDoc does.
        setting().edit().putFloat("scan_interval", 0f).commit()
        prefs("scan_input_info").edit().putString("type", BaseFragment.IN_STORE).putString("docno", "IN20240001").commit()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        main.mNavController.navigate(R.id.action_ShopFragment_to_InStockFragment, bundleOf("docno" to "IN20240001"))
        // Ready once the three seeded in_item rows are loaded.
        waitFor { count("in_item") == 3 }
        shadowOf(main).clickMenuItem(R.id.action_sacn)
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, started(main)).setup().get()
        scanner.onScanQRCodeSuccess("TS2401RD0M2401011")
        idle()
        scanner.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        idle()
        // The scan and its total survive the key, because deletion is switched off.
        assertEquals(1, count("in_check_item"))
        assertEquals("1", scanner.findViewById<TextView>(R.id.scan_total).text.toString())
    }

    /** The scan interval entered is shown and stored in seconds. */
    @Test fun scanInterval() {
        val v = settings()
        // 1.0 is the interval shown before any change.
        assertEquals("1.0", v.findViewById<TextView>(R.id.scan_interval_edit).text.toString())
        click(v, R.id.scan_interval_edit_layout)
        waitFor { dialog()?.let { shadowOf(it).title?.toString() == "扫描间隔" } == true }
        val d = dialog()!!
        find(d.window!!.decorView, EditText::class.java)!!.setText("2.5")
        ok(d)
        assertEquals("2.5", v.findViewById<TextView>(R.id.scan_interval_edit).text.toString())
        assertEquals(2.5f, setting().getFloat("scan_interval", 0f))
        click(v, R.id.scan_interval_edit_layout)
        // Waits for a new dialog rather than the one just closed before typing the empty value.
        waitFor { dialog()?.let { shadowOf(it).title?.toString() == "扫描间隔" && it !== d } == true }
        find(dialog()!!.window!!.decorView, EditText::class.java)!!.setText("")
        ok()
        // An empty answer keeps 2.5 on screen and in the preference.
        assertEquals("2.5", v.findViewById<TextView>(R.id.scan_interval_edit).text.toString())
        assertEquals(2.5f, setting().getFloat("scan_interval", 0f))
    }

    /** PDA mode is stored and the toolbar scan opens PdaActivity; back to phone mode opens ScanActivity. */
    @Test fun recordMode() {
        val v = settings()
        assertEquals(ScanActivity::class.java.name, toolbarScan())
        click(v, R.id.record_mode_pda)
        assertEquals("pda", setting().getString("record_mode", ""))
        assertEquals(PdaActivity::class.java.name, toolbarScan())
        click(v, R.id.record_mode_mobile)
        assertEquals("mobile", setting().getString("record_mode", ""))
        assertEquals(ScanActivity::class.java.name, toolbarScan())
    }

    /** The network line chosen is stored and shown when the page opens again. */
    @Test fun networkLine() {
        val v = settings()
        // The normal line is checked by default.
        assertEquals(true, v.findViewById<RadioButton>(R.id.network_line_normal).isChecked)
        click(v, R.id.network_line_special)
        assertEquals("special", setting().getString("network_line", ""))
        // settings() launches MainActivity again, so the page is rebuilt from the stored
        // preference.
        val again = settings()
        assertEquals(true, again.findViewById<RadioButton>(R.id.network_line_special).isChecked)
        assertEquals(false, again.findViewById<RadioButton>(R.id.network_line_normal).isChecked)
    }

    /** The help list opens the player for the row's video, with its URL and title. */
    @Test fun helpVideos() {
        val v = settings()
        click(v, R.id.video_explain_layout)
        val explain = Robolectric.buildActivity(VideoExplainActivity::class.java, started(main)).setup().get()
        assertEquals("使用教程", explain.findViewById<Toolbar>(R.id.tb_demo).title.toString())
        // Each row opens VideoPlayActivity; the type names the video file, and the title is shown
        // on the player.
        for ((row, type, title) in listOf(Triple(R.id.in_store_layout, "inStore", "入库单使用教程"), Triple(R.id.inventory_store_layout, "inventoryStore", "盘点单使用教程"))) {
            explain.findViewById<View>(row).performClick()
            val play = Robolectric.buildActivity(VideoPlayActivity::class.java, started(explain)).setup().get()
            val player = play.findViewById<JZVideoPlayerStandard>(R.id.videoplayer)
            assertEquals("http://media.example/download/videos/$type.mp4", player.currentUrl)
            assertEquals(title, player.titleTextView.text.toString())
        }
    }
}
