/*
 * Runs a barcode-scanning screen where each scan comes from the text field's Enter key or a
 * manual-entry dialog and is passed to handleResult. In single-scan mode the text goes back to the
 * calling screen as an activity result and the screen closes. Otherwise the text is written to the
 * local database through a model chosen by the "type" stored in the "scan_input_info" preferences
 * (inbound, outbound, inventory or scan-out). A successful write prepends a row to
 * mScanRecordList, redraws the list, and shows and speaks the running total. A failed write plays
 * a sound and shows a message chosen by the model's code. When the setting is on, the volume-down
 * key removes the newest record from both the database and the list, so the database handle set up
 * in initDb must exist before any write or delete.
 */
package com.velnevo.wms.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.example.store_helper.utils.HttpUtil
import com.velnevo.wms.MainActivity
import com.velnevo.wms.MyApplication
import com.velnevo.wms.R
import com.velnevo.wms.activity.adapter.ScanRecordAdapter
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.base.DbModel
import com.velnevo.wms.ui.store.`in`.model.InItemModel
import com.velnevo.wms.ui.store.inventory.model.InventoryItemModel
import com.velnevo.wms.ui.store.out.model.OutItemModel
import com.velnevo.wms.ui.store.scanOut.model.ScanOutItemModel
import com.velnevo.wms.utils.TestUtil
import com.velnevo.wms.utils.TimeUtil

import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.design.textInputEditText
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PdaActivity : BaseActivity() {
    var toast: Toast? = null
    var scanType: String? = null
    /**
     * Set only in initDb, and only when the stored scan type is non-empty; scanRecord2Db and
     * deleteLastItem return early on an empty type before they touch it.
     */
    lateinit var database: MyApplication.MyDatabaseOpenHelper
    /**
     * Assigned by initDb only for the inbound, outbound and inventory types, and left
     * uninitialized for any other type.
     */
    lateinit var mDbModel: DbModel
    /**
     * Kept as text, starts at "1", is changed through the box-number dialog, and is passed with
     * every outbound record.
     */
    var mBoxNum = "1"

    var mIsProceedScan = true
    /**
     * Newest first: index 0 is the most recent record and is the one deleteLastItem removes. Each
     * map holds num as an Int, and barcode_long, serialno, id and qty as strings.
     */
    var mScanRecordList = arrayListOf<Map<String, Any>>()
    /**
     * If getSharepre returns null, the toString call below stores the text "null"; in this class
     * the value is only logged.
     */
    var mRecordMode: String = Config.RECORD_MODE_MOBILE
    var mBroadcastStatus = 0
    lateinit var mBaseFragment: BaseFragment
    lateinit var mPdaInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pda_scan)

        initDb()

        // Reads the preference and falls back to the Config default when the preferences are
        // unavailable; both handlers return true, and only volume-down acts.
        val isSetVolume = getSharepre("setting")?.getBoolean("is_voice_down_del_item", Config.IS_VOICE_DOWN_DEL_ITEM) ?: Config.IS_VOICE_DOWN_DEL_ITEM
        if (isSetVolume) {
            setVolumeListener(object : MainActivity.VolumeListener {
                override fun down(): Boolean {
                    deleteLastItem()
                    return true
                }

                override fun up(): Boolean {
                    return true
                }
            })
        }

        initTextToSpeech()

        mRecycleView = findViewById<RecyclerView>(R.id.recycleScanRecordList)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        mRecordMode = getSharepre("setting")?.getString("record_mode", Config.RECORD_MODE_MOBILE).toString()

        // Only an empty extra is replaced with single-scan mode; a missing extra leaves scanType
        // null.
        scanType = intent.getStringExtra("scan_type")
        if (scanType == "") {
            scanType = MainActivity.SCAN_TYPE_ONE
        }

        mBaseFragment = BaseFragment()

        // Played by recordOk unless the launching intent sets "speak" to false.
        mMediaPlayer = MediaPlayer.create(this, R.raw.record_ok)

        setView()
    }

    fun setView() {
        // 连扫出库，初始化输入是第几箱
        val scanInputType = getSharepre("scan_input_info")?.getString("type", "")
        // Continuous outbound scanning asks for the box number as soon as the screen opens,
        // pre-filled with the current box number.
        if (scanType == MainActivity.SCAN_TYPE_CONTINUOUS) {
            if (scanInputType == BaseFragment.OUT_STORE) {
                getInputCallback("箱号", mBoxNum, mBoxNum) { keyword: String ->
                    findViewById<Button>(R.id.box_num).text = "箱号：${keyword}"
                    mBoxNum = keyword
                    ttsSpeak("当前箱号为${mBoxNum}号")
                }
            }
        }

        Log.d("recordMode", mRecordMode)

        mPdaInput = findViewById(R.id.pda_input)
        mPdaInput.isFocusable = true
        mPdaInput.setOnEditorActionListener { v, actionId, event ->
            Log.d("event", event.toString())
            if (event != null) {
                Log.d("KEYCODE_ENTER", event.keyCode.toString())
                // Only actions that carry a key event are handled, and a null event is skipped.
                // Returning false keeps the default editor handling.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    handleResult(mPdaInput.text.toString())
                    mPdaInput.setText("")
                }
            }


            false
        }

        val inputType = getSharepre("scan_input_info")?.getString("type", "")
        Log.d("scanType:", scanType)
        // The button is shown in single-scan mode or for inventory scans; INVISIBLE hides it but
        // keeps its space in the layout.
        if (scanType == MainActivity.SCAN_TYPE_ONE || inputType == BaseFragment.INVENTORY_STORE) {
            findViewById<Button>(R.id.manual_input_btn).visibility = View.VISIBLE

            Log.d(inputType, "显示手动输入按钮")
        } else {
            findViewById<Button>(R.id.manual_input_btn).visibility = View.INVISIBLE

            Log.d(inputType, "隐藏手动输入按钮")
        }

        findViewById<Button>(R.id.manual_input_btn).setOnClickListener {
            // The last manual entry is kept in "scan_data" under manual_entry, pre-fills the
            // dialog, and is saved with a synchronous commit after handleResult has run.
            val manual_entry = getSharepre("scan_data")?.getString("manual_entry", "")

            alert {
                customView {

                    val editText = textInputEditText {
                        hint = "请输入内容"
                        if (manual_entry != null) {
                            setText(manual_entry)
                        }
                    }

                    positiveButton(android.R.string.yes) {
                        handleResult(editText.text.toString())

                        val scanSavedTextSP = getSharepre("scan_data")
                        scanSavedTextSP?.edit()?.putString("manual_entry", editText.text.toString())?.commit()
                    }

                    negativeButton(android.R.string.no) {
                    }
                }

            }.show()
        }

        // 设置录入数量
        findViewById<Button>(R.id.record_qty).apply {
            // Shows the stored quantity, which defaults to 1, and a click opens an input dialog
            // that stores the new value under "qty".
            text = "录入数量：" + getRecordQty().toString()
            setOnClickListener {
                Log.d("recordQty click", "yes")

                getInputCallback("录入数量", getRecordQty().toString(), getRecordQty().toString()) { keyword: String ->
                    val recordQtySp = getSharepre("record_qty")
                    // An empty or non-numeric entry is ignored, and the current quantity is kept.
                    val qty = keyword.toIntOrNull() ?: return@getInputCallback
                    recordQtySp?.edit()?.putInt("qty", qty)?.apply()

                    this@PdaActivity.findViewById<Button>(R.id.record_qty).text = "录入数量：" + keyword
                }
            }
        }
        // 设置箱号
        findViewById<Button>(R.id.box_num).apply {
            setOnClickListener {
                getInputCallback("箱号", mBoxNum, mBoxNum) { keyword: String ->
                    this@PdaActivity.findViewById<Button>(R.id.box_num).text = "箱号：${keyword}"
                    mBoxNum = keyword
                    ttsSpeak("当前箱号为${mBoxNum}号")
                }
            }
        }
    }

    fun getRecordQty(): Int {
        // Gives 1 when no quantity has been stored; the !! throws if getSharepre returns null.
        return getSharepre("record_qty")?.getInt("qty", 1)!!
    }

    /**
     * Single-scan mode returns the text to the caller; every other mode, including a null
     * scanType, records the text in the database.
     */
    fun handleResult(result: String?) {
        if (scanType == MainActivity.SCAN_TYPE_ONE) {
            // Uses the request's own result code, or 75 when the extra is absent, so the caller
            // receives the text under "scanResult" with that code.
            val resultCode = intent.getIntExtra("result_code", 75)

            TestUtil.pe("scanActivity resultCode", resultCode)

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("scanResult", result)
            setResult(resultCode, intent)
            finish()
        } else {
            scanRecord2Db(result)
            TimeUtil.getNowTime()
            TimeUtil.getNowTime()
        }
    }

    fun initDb() {
        // An empty type returns at once, so database and mDbModel stay uninitialized.
        val scanInputType = getSharepre("scan_input_info")?.getString("type", "")
        if (scanInputType == "") return

        database = (application as MyApplication).getDB()

        if (scanInputType == BaseFragment.IN_STORE) {
            val scanDocno = getSharepre("docno_keep")?.getString("in", "").toString()

            mDbModel = InItemModel(database)
        } else if (scanInputType == BaseFragment.OUT_STORE) {

            mDbModel = OutItemModel(database)
        } else if (scanInputType == BaseFragment.INVENTORY_STORE) {

            mDbModel = InventoryItemModel(database)
        }
    }

    /**
     * Checks the type and document number, writes one record through the matching model, then
     * sends the outcome to handleAddSuccess or to the error branch.
     */
    fun scanRecord2Db(result: String?) {
        val scanInputType = getSharepre("scan_input_info")?.getString("type", "")
        if (scanInputType == "") {
            showConfirmTip("缺失记录扫描结果类型")
            return
        }
        // Normalizes the barcode, so " ab12 " becomes "AB12"; a null result becomes an empty
        // string.
        val barcode = result?.trim()?.toUpperCase() ?: ""

        var docno = ""
        // Scan-out records need no document number, so docno stays empty for them; every other
        // type needs a non-empty stored docno, which is also trimmed and upper-cased.
        if (scanInputType != BaseFragment.SCAN_OUT_STORE) {
            val scanDocno = getSharepre("scan_input_info")?.getString("docno", "")
            if (scanDocno == "") {
                showConfirmTip("缺失记录扫描结果单号")
                return
            }
            if (scanDocno != null) {
                docno = scanDocno.trim().toUpperCase()
            }
        }

        // Replaced by whichever model handles the type; if no type matches, isSuccess stays false
        // and the default DbModel's code and msg drive the error branch.
        var dbModel = DbModel()
        var isSuccess = false
        val recordQty = getRecordQty()

        Log.d("scanInputType 扫描入库记录类型", scanInputType)
        Log.d("barcode", barcode)
        Log.d("docno", docno)
        if (scanInputType == BaseFragment.IN_STORE) {
            Log.d("扫码录入", "入库单")

            isSuccess = InItemModel(database).let {
                dbModel = it
                it.addScanInItem(docno, barcode, recordQty)
            }
        } else if (scanInputType == BaseFragment.OUT_STORE) {
            Log.d("出库单", barcode)
            isSuccess = OutItemModel(database).let {
                dbModel = it
                it.addScanInBoxItem(docno, mBoxNum, barcode, recordQty)
            }
        } else if (scanInputType == BaseFragment.INVENTORY_STORE) {
            isSuccess = InventoryItemModel(database).let {
                dbModel = it

                Log.d("扫码录入", "盘点单")

                Log.d("扫码录入barcode", barcode)
                // The shelf comes from the "shelf" preferences with "1" as the default; "1" is
                // also used when the preferences themselves are missing.
                val shelfNo = getSharepre("shelf")?.getString("shelf_no", "1")
                if (shelfNo != null) {
                    return@let it.addScanInItem(docno, barcode, shelfNo, recordQty)
                } else {
                    return@let it.addScanInItem(docno, barcode, "1", recordQty)
                }
            }
        } else if (scanInputType == BaseFragment.SCAN_OUT_STORE) {
            Log.d("扫码出库", barcode)

            isSuccess = ScanOutItemModel(database).let {
                dbModel = it
                it.addScanInItem(docno, barcode, recordQty)
            }
        }

        // Maps the failure code to feedback. For inventory, code 1 offers to add the barcode
        // online and returns without the general dialog. Elsewhere, code 1 appends the raw scan to
        // the message and plays the not-found sound; codes 2, 3, 4 and 6 play the error sound;
        // code 5 replaces the message and plays the quantity-full sound. Code 0 is only logged.
        if (!isSuccess) {
            Log.d("model.code", dbModel.code.toString())
            if (dbModel.code == 0) {
                Log.d("出库检查", "记录成功")
            }

            if (dbModel.code == 1 && scanInputType == BaseFragment.INVENTORY_STORE) {
                showConfirmCallback("单据不存在条码:${result}，是否在系统中增加条码（需要在网络较好的地方）") {
                    if (result != null) addNotFoundBarcode(docno, result)
                }
                return
            }

            if (dbModel.code == 1) {
                dbModel.msg += ":${result}"
                playAudio(R.raw.order_no_found_goods)
            }
            if (dbModel.code == 2 || dbModel.code == 3 || dbModel.code == 4) playAudio(R.raw.record_err)
            if (dbModel.code == 5) {
                dbModel.msg = "当前商品出库数量已满"
                playAudio(R.raw.goods_quantity_is_full)
            }
            if (dbModel.code == 6) playAudio(R.raw.record_err)

            showConfirmCallback(dbModel.msg) {

            }
        } else {
            handleAddSuccess(dbModel)
        }
    }

    /**
     * Does nothing unless the model filled mInsertItemMap. num is one more than the current list
     * size, so the first record gets 1.
     */
    fun handleAddSuccess(model: DbModel) {
        model.mInsertItemMap?.let {
            val recordNum = mScanRecordList.size + 1
            val recordBarcodeLong = it["barcode_long"].toString()
            val recordSerialno = it["serialno"].toString()
            val recordRecordId = it["id"].toString()
            val recordQty = it["qty"].toString()

            Log.d("record barcodeLong", recordBarcodeLong)
            mScanRecordList.add(0, mapOf("num" to recordNum, "barcode_long" to recordBarcodeLong, "serialno" to recordSerialno, "id" to recordRecordId, "qty" to recordQty))

            // Adds up every stored qty. With rows of 2 and 3 already present and a new row of 1,
            // the label shows and speaks 6.
            var sumQty = 0
            for (item: Map<String, Any> in mScanRecordList) {
                sumQty += item["qty"].toString().toInt()
            }
            findViewById<TextView>(R.id.scan_total).text = sumQty.toString()
            ttsSpeak(sumQty.toString())

            // Posts the adapter rebuild back to the main thread, so it runs after this method
            // returns.
            doAsync {
                uiThread {
                    refreshScanRecordList()
                }
            }
        }
    }

    /**
     * Sends the document and barcode to the server; recordQty is read before the request, so a
     * quantity change made while it is pending does not apply to this record.
     */
    fun addNotFoundBarcode(docno: String, barcode: String) {
        val recordQty = getRecordQty()

        HttpThread().setUrl("depot/MIventoryItem/AddNotFoundBarcode").setRequestMethod(HttpUtil.POST).setParams(mapOf("docno" to docno, "barcode" to barcode)).setHttpListener(object : HttpListener {
            override fun success(data: Any?) {
                val model = InventoryItemModel(database)
                val shelfNo = getSharepre("shelf")?.getString("shelf_no", "1")
                // Treats the response data as the item map and stores it on the current shelf,
                // which defaults to "1"; a failure shows the model's message.
                val isSuccess = model.addNotFoundItem(docno, data as MutableMap<String, Any>, shelfNo ?: "1", recordQty)

                if (isSuccess) {
                    doAsync {
                        // The adapter rebuild and view updates in handleAddSuccess are posted to
                        // the main thread.
                        uiThread {
                            handleAddSuccess(model)
                        }
                    }
                } else {
                    showConfirmTip(model.msg)
                }
            }

            override fun error(code: Double, msg: String) {
                showConfirmTip(msg)
            }

        }).start()
    }

    /**
     * Deletes the newest record (index 0) from the database and the list, using the same type and
     * docno checks as scanRecord2Db, except that scan-out may have an empty docno.
     */
    fun deleteLastItem() {
        Log.d("deleteLastItem", "1")
        val scanInputType = getSharepre("scan_input_info")?.getString("type", "")
        if (scanInputType == "") {
            Log.d("deleteLastItem", "缺失记录扫描结果类型")
            showConfirmTip("缺失记录扫描结果类型")
            return
        }

        var docno = getSharepre("scan_input_info")?.getString("docno", "")
        if (docno == "" && scanInputType != BaseFragment.SCAN_OUT_STORE) {
            Log.d("deleteLastItem", "缺失记录扫描结果单号")
            showConfirmTip("缺失记录扫描结果单号")
            return
        }
        docno = docno?.trim()?.toUpperCase() ?: ""

        if (mScanRecordList.size == 0) {
            Log.d("deleteLastItem", "mScanRecordList.size == 0")
            return
        }
        // Only the first entry is ever removed, because new records are inserted at position 0.
        val idx = 0
        val deleteItem = mScanRecordList[idx]
        // The stored id and barcode_long select which database row the model deletes.
        val deleteRecordId = deleteItem["id"].toString().toInt()
        val barcode = deleteItem["barcode_long"].toString()

        var dbModel = DbModel()
        val isSuccess = if (scanInputType == BaseFragment.IN_STORE) {
            Log.d("deleteLastItem", "删除入库记录")
            InItemModel(database).let {
                dbModel = it
                it.delScanInItem(docno, barcode, deleteRecordId)
            }

        } else if (scanInputType == BaseFragment.OUT_STORE) {
            Log.d("deleteLastItem", "删除出库记录")
            Log.d("docno barcode delId", "$docno $barcode $deleteRecordId")
            OutItemModel(database).let {
                dbModel = it
                it.delScanInItem(docno, barcode, deleteRecordId)
            }
        } else if (scanInputType == BaseFragment.INVENTORY_STORE) {
            Log.d("deleteLastItem", "删除盘点记录")
            InventoryItemModel(database).let {
                dbModel = it
                // The inventory delete passes "1" as its last argument.
                it.delScanInItem(docno, barcode, deleteRecordId, "1")
            }
        } else if (scanInputType == BaseFragment.SCAN_OUT_STORE) {
            ScanOutItemModel(database).let {
                dbModel = it
                it.delScanInItem(docno, barcode, deleteRecordId)
            }
        } else false

        if (!isSuccess) {
            showConfirmTip(dbModel.msg)
            playAudio(R.raw.del_error)
        } else {
            val toast = Toast.makeText(this, "删除最后一条记录", Toast.LENGTH_SHORT)

            toast.show()
            toast.show()

            // The total is computed over every entry except the one being removed, before it is
            // removed; for quantities [1, 2, 3] the label shows 5.
            var scanTotal = mScanRecordList.drop(1).sumOf { it["qty"].toString().toInt() }
            findViewById<TextView>(R.id.scan_total).text = scanTotal.toString()

            mScanRecordList.removeAt(idx)
            refreshScanRecordList()
            playAudio(R.raw.del_item)
        }
    }

    /**
     * Reuses one Toast instance, updating its text, so repeated calls show the latest content
     * instead of queueing new toasts.
     */
    fun showToast(content: String?) {
        if (toast == null) {
            toast = Toast.makeText(this, content, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(content)
        }
        toast?.show()
    }

    fun recordOk() {
        val isSpeak = intent.getBooleanExtra("speak", true)
        if (isSpeak) {
            mMediaPlayer?.start()
        }
    }

    fun refreshScanRecordList() {
        Log.d("refreshScanList", mScanRecordList.toString())
        // Builds a new adapter over the same list object on each refresh, so the whole list is
        // redrawn.
        mRecycleView?.adapter = ScanRecordAdapter(mScanRecordList)
    }
}
