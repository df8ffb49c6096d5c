/*
 * Records goods scanned into boxes without an order document. The operator enters an order number
 * and a box number (the box number is not checked), then scans barcodes into the item field; each
 * barcode is normalised and saved locally through InItemModel.addScanInBoxItem. Each saved record
 * goes to the front of mScanRecordList, and the quantities in that list are summed for the
 * on-screen total, which is also spoken. The list is redrawn by attaching a new ScanRecordAdapter.
 * When the setting is enabled, volume-down undoes the newest record. The scan and delete paths
 * stop early unless the scan_input_info type preference is non-empty, which is also the only case
 * in which initDb assigns the database.
 */
package com.velnevo.wms.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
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
import com.velnevo.wms.ui.store.inventory.model.InventoryItemModel
import com.velnevo.wms.ui.store.noOrder.model.InItemModel
import com.velnevo.wms.ui.store.out.model.OutItemModel
import com.velnevo.wms.utils.TimeUtil

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NoOrderScanActivity : BaseActivity() {
    /**
     * Set by initDb from the scan type, but the scan and delete paths in this class build their
     * own model objects instead of using it.
     */
    lateinit var mDbModel: DbModel
    /**
     * Assigned only when initDb finds a non-empty type; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: MyApplication.MyDatabaseOpenHelper
    lateinit var mBarcodeItemInput: EditText
    lateinit var mOrderNoInput: EditText
    lateinit var mOrderNo: String
    lateinit var mBoxNoInput: EditText
    var mBroadcastStatus: Int = 0
    var scanType: String? = null
    var toast: Toast? = null
    lateinit var mBaseFragment: BaseFragment
    var mIsProceedScan = true
    /**
     * Newest record first. Each map holds num as an Int and barcode_long, serialno, id and qty as
     * strings, so a missing key is stored as the text "null".
     */
    var mScanRecordList: ArrayList<Map<String, Any>> = ArrayList()
    var mRecordMode: String = Config.RECORD_MODE_MOBILE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.no_order_scan_zxing)
        initDb()
        // Falls back to the Config default both when the key is absent and when the preferences
        // object is null.
        val isVoiceDownDelItem: Boolean = getSharepre("setting")?.getBoolean("is_voice_down_del_item", Config.IS_VOICE_DOWN_DEL_ITEM) ?: Config.IS_VOICE_DOWN_DEL_ITEM
        if (isVoiceDownDelItem) {
            // volume down removes the last scanned record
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
        // A null result from the elvis-less chain becomes the literal string "null" through
        // toString().
        mRecordMode = getSharepre("setting")?.getString("record_mode", Config.RECORD_MODE_MOBILE).toString()
        scanType = intent.getStringExtra("scan_type")
        // Only an empty extra is replaced; when the extra is missing entirely, scanType stays
        // null.
        if (scanType == "") {
            scanType = MainActivity.SCAN_TYPE_ONE
        }
        mBaseFragment = BaseFragment()
        mMediaPlayer = MediaPlayer.create(this, R.raw.record_ok)
        setView()
    }

    fun setView() {
        Log.d("recordMode", mRecordMode)

        mOrderNoInput = findViewById(R.id.order_no_input)
        // On Enter, focus moves from the order field to the barcode field, so a scanner's trailing
        // Enter leads straight into item scanning. The listener refers to mBarcodeItemInput, which
        // is assigned further down, and that works because the lambda only runs after setView has
        // finished.
        mOrderNoInput.setOnEditorActionListener { v, actionId, event ->
            Log.d("event", event.toString())
            if (event != null) {
                Log.d("KEYCODE_ENTER", event.keyCode.toString())
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("mOrderNoInput.text:", mOrderNoInput.text.toString())
                    mOrderNoInput.setFocusable(false)

                    mBarcodeItemInput.setFocusable(true)
                }
            }
            // Returning false leaves the key event to the default editor handling.
            false
        }

        mBoxNoInput = findViewById(R.id.box_no_input)
        mBoxNoInput.setOnEditorActionListener { v, actionId, event ->
            Log.d("event", event.toString())
            if (event != null) {
                Log.d("KEYCODE_ENTER", event.keyCode.toString())
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    mBoxNoInput.setFocusable(false)

                    mBarcodeItemInput.setFocusable(true)
                }
            }
            false
        }

        mBarcodeItemInput = findViewById(R.id.barcode_item_input)
        // Each Enter from the scanner submits the current field text as one barcode.
        mBarcodeItemInput.setOnEditorActionListener { v, actionId, event ->
            Log.d("event", event.toString())
            if (event != null) {
                Log.d("KEYCODE_ENTER", event.keyCode.toString())
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    handleResult(mBarcodeItemInput.text.toString())
                    // Cleared after the record attempt so the next scan does not append to the
                    // previous code.
                    mBarcodeItemInput.setText("")
                }
            }
            false
        }
    }

    /**
     * 获取录入数量
     */
    fun getRecordQty(): Int {
        // Defaults to 1 when the key is unset, but throws if the preferences object itself is
        // null.
        return getSharepre("record_qty")?.getInt("qty", 1) ?: throw NullPointerException()
    }

    fun handleResult(result: String) {

        scanRecord2Db(result)
        TimeUtil.getNowTime()
        TimeUtil.getNowTime()
    }

    fun initDb() {
        val type = getSharepre("scan_input_info")?.getString("type", "")

        // A null type does not equal "", so it takes the else branch and opens the database with
        // no model chosen.
        if (type == "") {
            return
        } else {
            database = (application as MyApplication).getDB()
            if (type == BaseFragment.IN_STORE) {
                getSharepre("docno_keep")?.getString("in", "").toString()
                mDbModel = InItemModel(database)
            } else if (type == BaseFragment.OUT_STORE) {
                mDbModel = OutItemModel(database)
            } else if (type == BaseFragment.INVENTORY_STORE) {
                mDbModel = InventoryItemModel(database)
            }
        }
    }

    /**
     * The checks run in a fixed order: scan type, then order number, and only then the write. A
     * failure shows a confirm dialog and nothing is stored.
     */
    fun scanRecord2Db(result: String?) {
        val type = getSharepre("scan_input_info")?.getString("type", "")
        
        if (type == "") {
            showConfirmTip("缺失记录扫描结果类型")
            return
        }
        val boxNo = mBoxNoInput.text.toString()
        val orderNo = mOrderNoInput.text.toString()
        if(orderNo == "")
        {
            showConfirmTip("请先扫描商品单号")
            return
        }
        Log.d("scanRecord2Db orderNo:", orderNo)

        var barcode = ""
        if (result != null) {
            // For example, "  ab12 " becomes "AB12"; a null result leaves an empty barcode that is
            // still submitted.
            barcode = result.trim().toUpperCase()
        }
        var model: DbModel = DbModel()
        val qty = getRecordQty()
        Log.d("scanInputType 扫描入库记录类型", type)
        Log.d("barcode", barcode)
        // The write goes through InItemModel whatever the stored type is; the DbModel created
        // above is replaced.
        model = InItemModel(database)
        if (!model.addScanInBoxItem(orderNo, boxNo, barcode, qty)) {
            Log.d("model.code", model.code.toString())
            // Code 0 only logs. Code 1 appends the raw, unnormalised scan text to the message and
            // plays the not-found sound. Every failure code then shows the message.
            if (model.code == 0) {
                Log.d("出库检查", "记录成功")                
            }
            if (model.code == 1) {
                model.msg += ":" + result
                playAudio(R.raw.order_no_found_goods)
            }                       
            showConfirmCallback(model.msg) { }
        } else {
            handleAddSuccess(model)
        }
    }

    fun handleAddSuccess(model: DbModel) {
        if (model.mInsertItemMap != null) {
            // num counts from 1 by list size; with two records already listed, the new one gets
            // num 3.
            val num = mScanRecordList.size + 1
            val barcodeLong =
                model.mInsertItemMap?.get("barcode_long").toString()
            val serialNo = model.mInsertItemMap?.get("serialno").toString()
            val id = model.mInsertItemMap?.get("id").toString()
            val qty = model.mInsertItemMap?.get("qty").toString()
            Log.d("record barcodeLong", barcodeLong)
            mScanRecordList.add(
                0,
                mapOf(
                    "num" to num,
                    "barcode_long" to barcodeLong,
                    "serialno" to serialNo,
                    "id" to id,
                    "qty" to qty
                )
            )            
            // The total is recomputed over the whole list, so each qty must parse as an Int or
            // toInt throws. For example, quantities 1 and 2 plus a new 3 give 6.
            var total = 0
            for (map in mScanRecordList) {
                total += map.get("qty").toString().toInt()
            }
            findViewById<TextView>(R.id.scan_total).text = total.toString()

            ttsSpeak(total.toString())
            // doAsync immediately hops back with uiThread, so the adapter swap runs on the main
            // thread after this call returns.
            doAsync {
                uiThread {
                    refreshScanRecordList()
                }
            }
        }
    }

    fun addNotFoundBarcode(docno: String, barcode: String) {
        // Read before the request starts, so the quantity is the one set at scan time, not when
        // the response arrives.
        val addQty = getRecordQty()
        // POSTs the document number and barcode. On success the response map is stored as a
        // not-found inventory item, and the result is shown through the same path as a normal
        // scan.
        HttpThread()
            .setUrl("depot/MIventoryItem/AddNotFoundBarcode")
            .setRequestMethod(HttpUtil.POST)
            .setParams(
                mapOf(
                    "docno" to docno,
                    "barcode" to barcode
                )
            )
            .setHttpListener(
                object : HttpListener {
                    override fun error(code: Double, msg: String) {
                        showConfirmTip(msg)
                    }

                    override fun success(data: Any?) {
                        val model = InventoryItemModel(database)
                        // The shelf falls back to "1" both when the key is unset and when the
                        // preferences object is null.
                        val shelfNo = getSharepre("shelf")?.getString("shelf_no", "1")
                        val recordResult =
                            if (shelfNo != null) {
                                model
                                    .addNotFoundItem(
                                        docno,
                                        data as MutableMap<String, Any>,
                                        shelfNo,
                                        addQty
                                    )
                            } else {
                                model
                                    .addNotFoundItem(
                                        docno,
                                        data as MutableMap<String, Any>,
                                        "1",
                                        addQty
                                    )
                            }

                        if (recordResult) {
                            // handleAddSuccess touches views, so it is posted to the UI thread.
                            doAsync {
                                uiThread {
                                    handleAddSuccess(model)
                                }
                            }
                        } else {
                            showConfirmTip(model.msg)
                        }
                    }

                }).start()
    }

    fun deleteLastItem() {
        Log.d("deleteLastItem", "1")        
        if (getSharepre("scan_input_info")?.getString(
                "type",
                ""
            ) == ""
        ) {
            Log.d(
                "deleteLastItem",
                "缺失记录扫描结果类型"
            )
            showConfirmTip("缺失记录扫描结果类型")
            return
        }
        // With no records there is nothing to undo, so the method returns silently without a tip.
        if (mScanRecordList.size == 0) {
            Log.d("deleteLastItem", "mScanRecordList.size == 0")
            return
        }
        // Index 0 is the most recent scan because handleAddSuccess inserts at the front.
        val id = mScanRecordList.get(0).get("id").toString().toInt()
        val barcodeLong = mScanRecordList.get(0).get("barcode_long").toString()
        val model = InItemModel(database)
        // Deletes by id and long barcode with an empty order number. On failure the record stays
        // in the list and an error sound plays.
        if (!model.delScanInItem("", barcodeLong, id)) {
            showConfirmTip(model.msg)
            playAudio(R.raw.del_error)
        } else {
            Toast.makeText(this, "删除最后一条记录", Toast.LENGTH_SHORT).apply {
                show()
            }.show()
            // Sums every record except index 0, which is the one being removed; for example,
            // quantities [3, 1, 2] leave a total of 3.
            var total = mScanRecordList.drop(1).sumOf { it["qty"].toString().toInt() }
            findViewById<TextView>(R.id.scan_total).text = total.toString()
            // Removed only after the database delete succeeded, which keeps the list and stored
            // records in step.
            mScanRecordList.removeAt(0)
            refreshScanRecordList()
            playAudio(R.raw.del_item)
        }
    }

    fun showToast(content: String) {
        // A single Toast is reused, so rapid messages replace the text instead of queueing one
        // toast per call.
        if (toast == null) {
            toast = Toast.makeText(this, content, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(content)
        }
        toast?.show()
    }

    fun recordOk() {
        // Sound plays unless the launching intent sets speak to false.
        if (intent.getBooleanExtra("speak", true) && mMediaPlayer != null) {
            mMediaPlayer.start()
        }
    }

    fun refreshScanRecordList() {
        Log.d("refreshScanList", mScanRecordList.toString())
        // A new adapter is built over the same list on each refresh instead of notifying the
        // existing one.
        mRecycleView?.adapter = ScanRecordAdapter(mScanRecordList)
    }


}
