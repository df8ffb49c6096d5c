/*
 * The app's main screen. onCreate asks for each missing permission, ties the bottom navigation bar
 * and the toolbar to one NavController, registers a broadcast receiver and hides the loading
 * spinner. The toolbar's scan action reads the "setting" preferences to pick NoOrderScanActivity,
 * PdaActivity or ScanActivity. Volume key presses go first to a VolumeListener that a screen can
 * register, and go to the platform only when no listener is set. The receiver created in onCreate
 * is unregistered in onDestroy, but only if it was created.
 */
package com.velnevo.wms

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velnevo.wms.activity.LoginActivity
import com.velnevo.wms.activity.NoOrderScanActivity
import com.velnevo.wms.activity.PdaActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Config

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; as a lateinit, reading it before then throws.
     */
    lateinit var mNavController: NavController
    /**
     * Created in setReceiver; onDestroy checks isInitialized before unregistering it.
     */
    lateinit var mMainReceiver: MainReceiver

    companion object {
        /**
         * This and SCAN_TYPE_CONTINUOUS are the values sent to scan screens as the "scan_type"
         * extra.
         */
        val SCAN_TYPE_ONE = "one"
        val SCAN_TYPE_CONTINUOUS = "continuous"
        val SEARCH_CODE = 86
        val PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Starts as SCAN_TYPE_ONE and is read only through scanType().
     */
    var mScanType = SCAN_TYPE_ONE
    /**
     * Passed unchanged to every scan screen as the "speak" extra.
     */
    var mSpeak = true;
    /**
     * The Boolean each method returns becomes onKeyDown's result for that key.
     */
    interface VolumeListener {
        fun up(): Boolean
        fun down(): Boolean
    }

    /**
     * While null, volume keys fall through to the platform's default handling.
     */
    var mVolumeListener: VolumeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        var checker = PermissionsChecker(getBaseContext())
        // Each missing permission is asked for in its own request, all under code
        // PERMISSION_REQUEST_CODE.
        for (permission in permissions) {
            if (checker.lacksPermission(permission)) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE)
            }
        }
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mNavController = findNavController(R.id.nav_host_fragment)
        // The three IDs are treated as top-level destinations, so they show no Up arrow. The
        // fallback listener returns false, so pressing Up past the graph's start does nothing.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_home, R.id.navigation_sale, R.id.navigation_set
            )
        ).setDrawerLayout(null).setFallbackOnNavigateUpListener { false }.build()

        navView.setupWithNavController(mNavController)
        setToolbar()
        // Must come after setToolbar, because it drives the support action bar that
        // setSupportActionBar installs there.
        setupActionBarWithNavController(mNavController, appBarConfiguration)

        autoOpenSetting();
        setReceiver();
        stopLoading();
    }

    fun autoOpenSetting() {
    }
    /**
     * A property initializer runs when the activity is built, so the array is filled before
     * onCreate loops over it even though it is declared later.
     */
    val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        "android.permission.WRITE_INTERNAL_STORAGE",
        Manifest.permission.INTERNET,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
        Manifest.permission.REQUEST_INSTALL_PACKAGES
    )

    override fun onRestart() {
        super.onRestart()
        autoOpenSetting();
    }

    fun checkLogin() {
        // A missing "user" key reads as "", which counts as not logged in. LoginActivity is then
        // started on top without finishing this activity.
        val sp = getSharedPreferences("session", Context.MODE_PRIVATE)
        val user = sp.getString("user", "")
        Log.d("user", user)
        if (user == "") {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Listens only for the "notify_main" action, and only from onCreate until onDestroy.
     */
    fun setReceiver() {
        mMainReceiver = MainReceiver();
        val intentFilter = IntentFilter();
        intentFilter.addAction("notify_main");
        registerReceiver(mMainReceiver, intentFilter)
    }

    fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        //to inflate a menu
        toolbar.inflateMenu(R.menu.bottom_nav_menu)
        toolbar.setNavigationOnClickListener {
            Toast.makeText(this@MainActivity, "toolbar onClick", Toast.LENGTH_SHORT).apply {
                show()
            }.show()
        }
        setSupportActionBar(toolbar);
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Adds toolbar_menu to the options menu; its action_sacn item is handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sacn -> {
                // A missing key reads as NO_ORDER_IN_SCAN_NO, so the usual record-mode path is the
                // default.
                val isNoOrderScan = getSharedPreferences("setting", Context.MODE_PRIVATE).getString("is_no_order_scan", BaseFragment.NO_ORDER_IN_SCAN_NO)
                Log.d("isNoOrderScan:", isNoOrderScan)
                // When the flag is YES it is reset to NO before launching, so no-order mode lasts
                // for one scan. The next tap goes by record_mode.
                if (isNoOrderScan == BaseFragment.NO_ORDER_IN_SCAN_YES) {
                    getSharedPreferences("setting", Context.MODE_PRIVATE)?.edit()?.putString(
                        "is_no_order_scan",
                        BaseFragment.NO_ORDER_IN_SCAN_NO
                    )?.apply()
                    // Every scan screen gets the same two extras, scan_type from mScanType and the
                    // speak flag.
                    startActivity(
                        Intent(
                            this,
                            NoOrderScanActivity::class.java
                        ).also
                        {
                            it.putExtra("scan_type", scanType())
                            it.putExtra("speak", mSpeak)
                        })
                } else {
                    val settings: SharedPreferences =
                        getSharedPreferences("setting", Context.MODE_PRIVATE)
                    // A missing "record_mode" reads as RECORD_MODE_MOBILE. For example, a stored
                    // RECORD_MODE_PDA opens PdaActivity, and any other value opens ScanActivity.
                    val result = settings?.getString(
                        "record_mode",
                        Config.RECORD_MODE_MOBILE
                    ).toString()
                    if (result == Config.RECORD_MODE_PDA) {
                        startActivity(
                            Intent(
                                this,
                                PdaActivity::class.java
                            ).also
                            {
                                it.putExtra("scan_type", scanType())
                                it.putExtra("speak", mSpeak)
                            })
                    } else {
                        startActivity(
                            Intent(
                                this,
                                ScanActivity::class.java
                            ).also
                            {
                                it.putExtra("scan_type", scanType())
                                it.putExtra("speak", mSpeak)
                            })
                    }
                }
            }

        }
        // Every item, including the scan action, still ends with the superclass's handling and its
        // return value.
        return super.onOptionsItemSelected(item)
    }

    fun setVolumeListener(volumeListener: VolumeListener) {
        mVolumeListener = volumeListener
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The listener's answer is returned as it is, even when false. So once a listener is
            // set, the superclass never sees volume keys; for example, up() returning false makes
            // onKeyDown return false without calling super.
            KeyEvent.KEYCODE_VOLUME_UP -> if (mVolumeListener != null) {
                mVolumeListener?.up()?.let { return it }
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> if (mVolumeListener != null) {
                mVolumeListener?.down()?.let { return it }
            }
            else -> {}
        }
        // Reached for all other keys, or for volume keys when no listener is set.
        println("onKeyDown")

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only logs; every key event still goes through normal dispatch, which leads to onKeyDown.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        println("dispatchKeyEvent")
        return super.dispatchKeyEvent(event)
    }

    /**
     * Gives the value of mScanType, which every scan Intent carries.
     */
    fun scanType(): String {
        return this.mScanType;
    }

    fun scanResult(result: String) {
        Log.d("scanResult", result);
    }

    fun startLoading() {
        // The background block only hops back through uiThread, so the visibility change always
        // runs on the main thread, wherever the call came from.
        doAsync {
            uiThread {
                val spinKitView: SpinKitView = findViewById(R.id.spin_kit)
                spinKitView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Mirrors startLoading, setting GONE instead of VISIBLE, and is also called at the end of
     * onCreate.
     */
    fun stopLoading() {
        doAsync {
            uiThread {
                val spinKitView: SpinKitView = findViewById(R.id.spin_kit)
                spinKitView.visibility = View.GONE
            }
        }
    }

    /**
     * Asks ActivityManager for the single most recent task and returns the package of its top
     * activity. If topActivity is null, it returns the app's own package name.
     */
    fun getTopPackageName(): String {

        val am: ActivityManager = getBaseContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskInfo: List<ActivityManager.RunningTaskInfo> = am.getRunningTasks(1)
        val cn: ComponentName? = taskInfo[0].topActivity
        return cn?.packageName ?: "com.velnevo.wms";
    }

    /**
     * An inner class, so every instance holds a reference to the enclosing activity.
     */
    inner class MainReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "scan_result") {
            }
        }
    }

    override fun onDestroy() {
        // If onCreate stopped before setReceiver ran, the property is still unset; without this
        // check, touching it would throw.
        if (this::mMainReceiver.isInitialized) {
            unregisterReceiver(mMainReceiver)
        }
        super.onDestroy()
    }
}
