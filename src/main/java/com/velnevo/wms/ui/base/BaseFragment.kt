/*
 * Shared base for the warehouse screens: it provides sound and speech feedback, dialogs, toasts,
 * session and settings preferences, lookups of locally stored orders, Excel export and background
 * HTTP calls. HttpThread and DownloadFileThread are set up with chained setters and then started.
 * Each one's run first puts the application's HttpUtil into the httpUtil field through
 * HttpUtilReference, then reads it back and uses it. The dialog, toast, speech, login and finish
 * helpers each wrap their arguments in a task object and pass it to anko's doAsync, so they can be
 * called from worker threads such as an HttpListener callback. onCreate creates text-to-speech
 * only when the voice setting is on, and onDestroy shuts it down only if it was created.
 */
package com.velnevo.wms.ui.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.store_helper.utils.HttpUtil
import com.google.gson.Gson
import com.velnevo.wms.MainActivity
import com.velnevo.wms.MyApplication
import com.velnevo.wms.activity.BaseActivity
import com.velnevo.wms.utils.Class2Json

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.jvm.internal.Ref

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jetbrains.anko.doAsync

/**
 * Fragment counterpart of BaseActivity. It is also constructed bare (never attached) by the scan
 * activities, so no property initializer may touch the context.
 */
open class BaseFragment : Fragment() {
    companion object {
        // 扫码录入类型，存于 scan_input_info/type
        const val IN_STORE = "in_store"
        const val OUT_STORE = "out_store"
        const val INVENTORY_STORE = "inventory_store"
        const val SCAN_OUT_STORE = "scan_out_store"
        const val NO_ORDER_IN_STORE = "no_order_in_store"

        // 无单入库扫码标记，存于 setting/is_no_order_scan
        const val NO_ORDER_IN_SCAN_YES = "yes"
        const val NO_ORDER_IN_SCAN_NO = "no"
    }

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentLayoutManagerType.
     */
    protected val KEY_LAYOUT_MANAGER = "layoutManager"
    /**
     * Number of columns used when the grid layout manager is chosen.
     */
    protected val SPAN_COUNT = 2

    /**
     * Becomes true only inside the TextToSpeech init callback, after init succeeded and Chinese
     * was accepted as the language.
     */
    var isSuccessTTS = false

    /**
     * Empty until a thread's run stores the application's HttpUtil here through HttpUtilReference;
     * reading it earlier throws.
     */
    lateinit var httpUtil: HttpUtil

    /**
     * Only created when the voice setting is on, which is why onDestroy checks isInitialized
     * before shutting it down.
     */
    lateinit var textToSpeech: TextToSpeech

    /**
     * Holds the most recent sound from playAudio; the previous player is released when a new one
     * replaces it.
     */
    lateinit var mMediaPlayer: MediaPlayer

    /**
     * One toast is reused, so a new message replaces the text of the current toast instead of
     * stacking a new one.
     */
    var toast: Toast? = null

    enum class LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER,
    }

    lateinit var mRecyclerView: RecyclerView

    lateinit var mLayoutManager: RecyclerView.LayoutManager

    /**
     * Null until setRecyclerViewLayoutManager runs; while null, nothing is written to the saved
     * state.
     */
    var mCurrentLayoutManagerType: LayoutManagerType? = null

    lateinit var mAdapter: BaseAdapter

    /**
     * Setting it also stores setting/is_no_order_scan, which MainActivity's scan menu reads.
     */
    var noOrderScanType: String = NO_ORDER_IN_SCAN_NO
        set(value) {
            field = value
            getSharepre("setting")?.edit()?.putString("is_no_order_scan", value)?.apply()
        }

    /**
     * Looks up the singleton helper on every access; requireContext throws if the fragment is not
     * attached.
     */
    val database: MyApplication.MyDatabaseOpenHelper
        get() = MyApplication.MyDatabaseOpenHelper.getInstance(requireContext())

    // 本地已存的入库单、出库单、盘点单（每个单号一行）
    val inOrders: List<Map<String, Any?>>
        get() = storedOrders(::GetInOrdersQuery)

    val outOrders: List<Map<String, Any?>>
        get() = storedOrders(::OutOrdersQuery)

    val inventoryOrders: List<Map<String, Any?>>
        get() = storedOrders(::InventoryOrdersQuery)

    /**
     * The query factory receives a holder and returns a block to run against the open database,
     * and that block writes its rows into holder.element. The holder starts as an empty list, so a
     * query that writes nothing yields an empty list.
     */
    private fun storedOrders(query: (Ref.ObjectRef<List<Map<String, Any?>>>) -> (SQLiteDatabase) -> Unit): List<Map<String, Any?>> {
        val orderList = Ref.ObjectRef<List<Map<String, Any?>>>()
        orderList.element = emptyList()
        // database.use opens the database, runs the query block on it, and only then is the holder
        // read.
        database.use(query(orderList))
        return orderList.element
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate because initTextToSpeech needs requireContext, which is only valid once
        // the fragment is attached.
        initTextToSpeech()
    }

    override fun onDestroy() {
        if (this::textToSpeech.isInitialized) textToSpeech.shutdown()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // ShopFragment and SaleFragment cast the restored value to a non-null type.
        mCurrentLayoutManagerType?.let { outState.putSerializable(KEY_LAYOUT_MANAGER, it) }
        super.onSaveInstanceState(outState)
    }

    fun initTextToSpeech() {
        // When preferences cannot be read (no context), the same Config.VOICE_REPORT_NUMBER
        // default decides.
        val voice_switch = getSharepre("setting")?.getBoolean("is_voice_report", Config.VOICE_REPORT_NUMBER) ?: Config.VOICE_REPORT_NUMBER
        // With voice off, isSuccessTTS stays false and ttsSpeak plays mMediaPlayer instead.
        if (voice_switch) {
            textToSpeech = TextToSpeech(requireContext(), object : TextToSpeech.OnInitListener {
                override fun onInit(status: Int) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Any other setLanguage result, such as missing data or no support, leaves
                        // isSuccessTTS false.
                        val result = textToSpeech.setLanguage(Locale.CHINA)
                        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE
                                || result == TextToSpeech.LANG_AVAILABLE) {
                            isSuccessTTS = true
                        }//设置发音语言
                    }
                }
            })
        }
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType  Type of layout manager to switch to.
     */
    fun setRecyclerViewLayoutManager(layoutManagerType: LayoutManagerType?) {
        // With no layout manager yet, the list restarts at position 0.
        var scrollPosition = 0

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.layoutManager != null) {
            // The cast holds for both choices, because GridLayoutManager is a subclass of
            // LinearLayoutManager.
            scrollPosition = (mRecyclerView.layoutManager as LinearLayoutManager)
                    .findFirstCompletelyVisibleItemPosition()
        }

        // A null type falls into the else branch, so it selects the linear layout.
        when (layoutManagerType) {
            LayoutManagerType.GRID_LAYOUT_MANAGER -> {
                mLayoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER
            }
            else -> {
                mLayoutManager = LinearLayoutManager(requireContext())
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
            }
        }

        mRecyclerView.layoutManager = mLayoutManager
        // Restores the scroll position read before the swap onto the new layout manager.
        mRecyclerView.scrollToPosition(scrollPosition)
    }

    // 显示loading（MainActivity 的加载动画，可在子线程调用）
    fun showLoading() {
        (activity as? MainActivity)?.startLoading()
    }

    // 隐藏loading
    fun closeLoading() {
        (activity as? MainActivity)?.stopLoading()
    }

    /**
     * The code is a Double because Gson parses JSON numbers as Double when it fills a plain Map.
     */
    interface HttpListener {
        fun success(data: Any?)
        fun error(code: Double, msg: String)
    }

    /**
     * An inner class, so run can reach the fragment's activity, closeLoading and showConfirmTip.
     */
    inner class HttpThread : Thread() {

        /**
         * Defaults to a GET with HttpUtil.TIMEOUT; setRequestMethod and setTimeout change these
         * for this thread only.
         */
        private var requestMethod = HttpUtil.GET
        private var timeout = HttpUtil.TIMEOUT
        lateinit var urlStr: String
        lateinit var listener: HttpListener
        var mParams: Map<String, String>? = null

        fun setUrl(url: String): HttpThread {
            // Leading and trailing slashes are stripped. For example, "/user/App/Version/" becomes
            // Config.HOST + "user/App/Version?gokey=" + Config.GOKEY, and a URL that already has a
            // "?" after its first character gets "&gokey=" instead.
            val mUrl = url.trim('/')
            urlStr = if (mUrl.indexOf("?") > 0) {
                Config.HOST + mUrl + "&gokey=" + Config.GOKEY
            } else {
                Config.HOST + mUrl + "?gokey=" + Config.GOKEY
            }
            return this
        }

        /**
         * Values are sent as strings; null becomes "".
         */
        fun setParams(params: Map<String, Any?>): HttpThread {
            // Example: mapOf("qty" to 3, "note" to null) becomes {"qty"="3", "note"=""}.
            mParams = params.mapValues { it.value?.toString() ?: "" }
            return this
        }

        fun setRequestMethod(method: Int): HttpThread {
            this.requestMethod = method
            return this
        }

        // 超时（秒），只对本次请求有效
        fun setTimeout(seconds: Long): HttpThread {
            this.timeout = seconds
            return this
        }

        fun setHttpListener(listener: HttpListener): HttpThread {
            this.listener = listener
            return this
        }

        /**
         * Runs off the main thread; the listener is called on this worker thread. Callers open
         * the loading view themselves and close it in the listener.
         */
        override fun run() {
            super.run()
            println("地址:${urlStr}")
            val httpUtilRef = HttpUtilReference(this@BaseFragment)
            // requireActivity throws here if the fragment has been detached by the time the thread
            // runs.
            httpUtilRef.set((requireActivity().application as MyApplication).getHttpUtil())
            val http = httpUtilRef.get() as HttpUtil
            http.setTimeOut(timeout)
            var response: String? = null
            // Only GET and POST send a request; any other method leaves response null and takes
            // the error path.
            if (requestMethod == HttpUtil.GET) {
                response = http.get(urlStr)
            }
            if (requestMethod == HttpUtil.POST) {
                // mParams is still null if setParams was never called.
                response = http.post(urlStr, mParams, null)
            }
            // 1008611 is the code the fragments test to offer a retry.
            if (response.isNullOrEmpty()) {
                listener.error(1008611.0, "网络请求失败")
                return
            }
            try {
                val map = HashMap<String, Any>()
                // Parsing into a HashMap turns every JSON number into a Double, which is why code
                // is cast to Double.
                val res: Map<String, Any> = Gson().fromJson(response, map.javaClass)
                // A missing or non-numeric code, or a non-string msg, makes these casts throw, and
                // that is handled in the catch below.
                val code = res["code"] as Double
                val msg = res["msg"] as String
                // Only code 0 counts as success; the data field is passed on as is and may be
                // null.
                if (code == 0.toDouble()) {
                    listener.success(res["data"])
                } else {
                    listener.error(code, msg)
                }
            } catch (e: Exception) {
                // On a parse failure the listener is never called, so the loading view is closed
                // here and the exception text is shown in a dialog.
                closeLoading()
                showConfirmTip(e.toString())
            }
        }
    }

    inner class DownloadFileThread : Thread() {

        lateinit var urlStr: String
        lateinit var fileName: String
        lateinit var listener: HttpUtil.OnDownloadListener

        fun setUrl(url: String): DownloadFileThread {
            urlStr = url
            return this
        }

        fun setFileName(name: String): DownloadFileThread {
            fileName = name
            return this
        }

        fun setDownloadListener(listener: HttpUtil.OnDownloadListener): DownloadFileThread {
            this.listener = listener
            return this
        }

        /**
         * Saves to <external storage>/25boy/<fileName>.
         */
        override fun run() {
            super.run()
            // The folder sits under the external storage root and is created if it is missing.
            val dir = File(Environment.getExternalStorageDirectory().absolutePath, "25boy")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val httpUtilRef = HttpUtilReference(this@BaseFragment)
            httpUtilRef.set((requireActivity().application as MyApplication).getHttpUtil())
            (httpUtilRef.get() as HttpUtil).downFile(urlStr, File(dir, fileName).absolutePath, listener)
        }
    }

    fun checkVersionUpdate() {
        // Uses the default GET; CheckVersionUpdateListener handles the result on the worker
        // thread.
        HttpThread().setUrl("user/App/Version").setHttpListener(CheckVersionUpdateListener(this)).start()
    }

    fun showConfirmTip(content: String?) {
        // This and the dialog helpers below only build a task and hand it to doAsync, so they can
        // be called from a worker thread.
        doAsync(task = ShowConfirmTipAlert(this, content))
    }

    fun showConfirmCallback(content: String?, call: () -> Unit) {
        doAsync(task = ShowConfirmCallbackAlert(this, content, call))
    }

    fun showConfirmCallback(message: String?, okCallback: () -> Unit, cancelCallback: () -> Unit) {
        doAsync(task = ShowConfirmCallbackYesNoAlert(this, message, okCallback, cancelCallback))
    }

    fun showConfirmCallback(content: String?, call: () -> Unit, noCall: () -> Unit, onKeyCall: (DialogInterface?, Int, KeyEvent?) -> Boolean) {
        doAsync(task = ShowConfirmCallbackKeyAlert(this, content, call, noCall, onKeyCall))
    }

    /**
     * Yes runs call; no only closes the dialog.
     */
    fun showConfirmCancelable(content: String?, call: () -> Unit) {
        doAsync(task = ConfirmCallback(this, content, call))
    }

    fun getInputCallback(hint: String, callback: (String) -> Unit) {
        // This overload takes only a hint; the two below add a title and, in the last one, a
        // prefilled default text.
        doAsync(task = InputDialogTask(this, hint, callback))
    }

    fun getInputCallback(tipTitle: String, hint: String, callback: (value: String) -> Unit) {
        doAsync(task = InputCallback(this, tipTitle, hint, callback))
    }

    fun getInputCallback(tipTitle: String, hint: String, defaultText: String, callback: (value: String) -> Unit) {
        doAsync(task = InputCallbackWithDefault(this, tipTitle, hint, defaultText, callback))
    }

    // 播放音频
    fun playAudio(resourceId: Int) {
        // The sound is kept for ttsSpeak, which plays it when speech is unavailable.
        MediaPlayer.create(requireContext(), resourceId)?.let {
            // If MediaPlayer.create returns null, this block is skipped and the previous player is
            // kept.
            if (this::mMediaPlayer.isInitialized) mMediaPlayer.release()
            mMediaPlayer = it
        }
        // A sound that has an entry in BaseActivity.AUDIO_TEXTS is also passed to ttsSpeak with
        // that text.
        BaseActivity.AUDIO_TEXTS[resourceId]?.apply {
            ttsSpeak(this)
        }
    }

    fun getSharepre(name: String): SharedPreferences? {
        // Returns null while the fragment has no context; callers chain with ?. and so do nothing
        // in that case.
        return context?.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    // 文字转语音播放
    fun ttsSpeak(content: String) {
        doAsync(task = TtsSpeakLambda(this, content))
    }

    fun showToast(content: String) {
        // The first call creates the toast and later calls only change its text; it is then shown
        // through a doAsync task.
        if (toast == null) {
            toast = Toast.makeText(requireContext(), content, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(content)
        }
        doAsync(task = ShowToastLambda(this))
    }

    // 未登录（session/user 为空）时打开登录页
    fun checkLogin() {
        // A missing user reads as the default "" and opens login. If the preferences are
        // unavailable, the result is null, which is not equal to "", so nothing opens.
        if (getSharepre("session")?.getString("user", "") == "") {
            doAsync(task = ShowLoginAction(this))
        }
    }

    fun logout() {
        // commit writes synchronously, so checkLogin on the next line already sees the user
        // removed and opens the login screen.
        getSharepre("session")?.edit()?.remove("user")?.commit()
        checkLogin()
    }

    fun getUser(): Map<String, Any> {
        // Returns an empty map when no user is stored or Class2Json cannot produce a map.
        return Class2Json.getMap(getSharepre("session")?.getString("user", "")) ?: emptyMap()
    }

    fun fragmentFinish() {
        doAsync(task = FragmentFinishTask(this))
    }

    // 广播的数据放在与 action 同名的 extra 中
    fun sendBroadcast(action: String, value: String?) {
        // Does nothing while the fragment has no activity. Example: action
        // "refresh_inventory_order" sends its value under the extra key "refresh_inventory_order".
        activity?.sendBroadcast(Intent(action).putExtra(action, value))
    }

    /**
     * Writes titles as the first row, then rows, to filePath as .xlsx; relativeDir (under external
     * storage) is created first.
     */
    fun exportExcel(relativeDir: String, titles: Array<String>, filePath: String, rows: List<ArrayList<String>>) {
        doAsync {
            try {
                // relativeDir is appended directly to the storage root path, so it needs its own
                // leading slash, for example "/export".
                File(Environment.getExternalStorageDirectory().absolutePath + relativeDir).mkdirs()
                val workbook = XSSFWorkbook()
                val sheet = workbook.createSheet()
                // Titles fill row 0, and data row r is written to sheet row r + 1.
                val titleRow = sheet.createRow(0)
                titles.forEachIndexed { i, title -> titleRow.createCell(i).setCellValue(title) }
                rows.forEachIndexed { r, row ->
                    val sheetRow = sheet.createRow(r + 1)
                    row.forEachIndexed { i, value -> sheetRow.createCell(i).setCellValue(value) }
                }
                // use closes the output stream even if writing throws; the failure then reaches
                // the catch and is shown in a dialog.
                FileOutputStream(filePath).use { workbook.write(it) }
                workbook.close()
                showConfirmTip("导出成功：$filePath")
            } catch (e: Exception) {
                showConfirmTip("导出失败：$e")
            }
        }
    }
}
