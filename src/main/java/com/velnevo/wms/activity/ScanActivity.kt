/*
 * Runs a camera scanning screen that either hands one scanned code back to its caller or records
 * every scan against a warehouse document in the local database. Decodes from ZXingView and manual
 * entries both go to handleResult. In single mode the result is returned through setResult and the
 * activity finishes. Otherwise scanRecord2Db picks a model by the "scan_input_info" type, saves
 * the barcode with the quantity from getRecordQty, and on success handleAddSuccess puts a row at
 * the head of mScanRecordList. deleteLastItem removes that head row. Spotting is stopped before
 * each result is handled and is restarted through startScan once the dialog or save path is done.
 */
package com.velnevo.wms.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.example.store_helper.utils.HttpUtil
import com.velnevo.wms.MainActivity
import com.velnevo.wms.MyApplication
import com.velnevo.wms.PermissionsChecker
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
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.design.textInputEditText
import org.jetbrains.anko.uiThread

/**
 * Implements QRCodeView.Delegate so the view reports decodes, camera-open failures and brightness
 * changes here; setDelegate in onCreate connects them.
 */
class ScanActivity : BaseActivity() ,QRCodeView.Delegate{
    lateinit var mZXingView: ZXingView;
    /**
     * Flipped after every tap on light_btn, so the flashlight and the icon alternate between open
     * and closed.
     */
    var mLightStatus=false;
    /**
     * Holds the "scan_type" extra; SCAN_TYPE_ONE selects return-and-finish mode, and any other
     * value, null included, selects recording mode.
     */
    var scanType:String?=null
    lateinit var mBaseFragment: BaseFragment
    var mBroadcastStatus:Int=0
    lateinit var database: MyApplication.MyDatabaseOpenHelper
    var toast :Toast?= null
    /**
     * Only startScan reads this gate; while it is false, scanning is never re-armed.
     */
    var mIsProceedScan=true;
    /**
     * Assigned by initDb only for the in, out and inventory types; scanRecord2Db and
     * deleteLastItem build their own model per call instead.
     */
    lateinit var mDbModel: DbModel
    /**
     * Newest record first, since rows are inserted at index 0; each map holds num, barcode_long,
     * serialno, id and qty, with qty and id stored as strings and parsed back with toInt when
     * summing or deleting.
     */
    var mScanRecordList : ArrayList<Map<String, Any>> =  ArrayList<Map<String, Any>>()
    /**
     * Compared with RECORD_MODE_PDA in setView, where that mode hides the camera preview and the
     * light button.
     */
    var mRecordMode:String = Config.RECORD_MODE_MOBILE



    /**
     * setView runs last because it reads mRecordMode, scanType and mZXingView, all of which are
     * set earlier in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val permissionsChecker = PermissionsChecker(baseContext)
        // The permission request is asynchronous and the layout setup goes on without waiting for
        // the answer.
        if (permissionsChecker.lacksPermission(android.Manifest.permission.CAMERA)) {
            // 缺少权限时, 弹出系统权限申请框
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), MainActivity.PERMISSION_REQUEST_CODE)
        }


        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_zxing)
        initDb()
        var isVoiceDownDelItem= Config.IS_VOICE_DOWN_DEL_ITEM

        // The stored setting wins; the elvis fallback keeps the Config default only when the
        // preferences object itself is null.
        isVoiceDownDelItem=getSharepre("setting")?.getBoolean("is_voice_down_del_item", Config.IS_VOICE_DOWN_DEL_ITEM) ?: isVoiceDownDelItem
        if (isVoiceDownDelItem){
            // When enabled, the volume-down key deletes the newest scan record through
            // deleteLastItem.
            setVolumeListener(object : MainActivity.VolumeListener {
                override fun down(): Boolean {
                    deleteLastItem()
                    return true;
                }
                override fun up():Boolean{
                    return true
                }
            })
        }

        initTextToSpeech();
        mRecycleView = this.findViewById<RecyclerView>(R.id.recycleScanRecordList)
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        mRecordMode=getSharepre("setting")?.getString("record_mode",Config.RECORD_MODE_MOBILE).toString()


        mZXingView = findViewById<ZXingView>(R.id.zxingview)
        mZXingView.setType(BarcodeType.HIGH_FREQUENCY, emptyMap())
        mZXingView.setDelegate(this);
        scanType = intent.getStringExtra("scan_type")
        // Only an explicitly empty extra is mapped to single mode; a missing extra gives null,
        // which stays in recording mode.
        if(scanType==""){

            scanType= MainActivity.SCAN_TYPE_ONE
        }
        mBaseFragment= BaseFragment()


        // Played by recordOk on each decode.
        mMediaPlayer=MediaPlayer.create(this, R.raw.record_ok)
        setView()
    }



    /**
     * With isWait true the restart is deferred by scan_interval; with false spotting restarts at
     * once. Both paths do nothing when mIsProceedScan is false.
     */
    fun startScan(isWait:Boolean){
        if (mIsProceedScan){
            var scanInterval=Config.SCAN_INTERVAL
            scanInterval=getSharepre("setting")?.getFloat("scan_interval",Config.SCAN_INTERVAL)  ?: scanInterval
            if (isWait){
                // Scanning resumes scan_interval seconds later (1.5 gives 1500 ms) without holding
                // up the UI thread, unless the screen has stopped by then (onStart resumes it).
                mZXingView.postDelayed({ if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mZXingView.startSpotAndShowRect() }, (scanInterval* 1000).toLong())
                return
            }
            mZXingView.startSpotAndShowRect();
        }
    }




    fun setView(){

        Log.d("recordMode",mRecordMode)
        if(mRecordMode== Config.RECORD_MODE_PDA){
            mZXingView.visibility=View.GONE;
            var light_btn=findViewById<ImageView>(R.id.light_btn)
            light_btn.visibility=View.GONE
        }

        var type=getSharepre("scan_input_info")?.getString("type","")
        Log.d("scanType:",scanType)
        // The manual entry button is visible in single mode or for inventory documents; otherwise
        // INVISIBLE hides it but keeps its layout space.
        if (scanType== MainActivity.SCAN_TYPE_ONE || type== BaseFragment.INVENTORY_STORE){
            var manual_input_btn = findViewById<Button>(R.id.manual_input_btn)
            manual_input_btn.visibility = View.VISIBLE
            Log.d(type, "显示手动输入按钮")
        }else{
            var manual_input_btn = findViewById<Button>(R.id.manual_input_btn)
            manual_input_btn.visibility = View.INVISIBLE
            Log.d(type, "隐藏手动输入按钮")
        }




        // Spotting stops while the dialog is open. The field is prefilled with the last confirmed
        // entry from "scan_data", and both buttons resume spotting.
        findViewById<Button>(R.id.manual_input_btn).setOnClickListener {
            mZXingView.stopSpot();

            var default_manual_entry=getSharepre("scan_data")?.getString("manual_entry","")


            alert {
                customView {
                    val text = textInputEditText(){
                        setHint("请输入内容")
                        if (default_manual_entry!=null) {
                            setText(default_manual_entry)
                        }

                    }
                    positiveButton(android.R.string.yes) {
                        handleResult(text.text.toString())
                        // Stored after handling, so the next manual dialog opens with this text.
                        getSharepre("scan_data")?.edit()?.putString("manual_entry",text.text.toString())?.commit()
                        mZXingView.startSpot();
                    }
                    negativeButton(android.R.string.no) {
                        mZXingView.startSpot();
                    }
                }
            }.show()
        }

        findViewById<ImageView>(R.id.light_btn).setOnClickListener {
            if (!mLightStatus) {//打开灯光
                mZXingView.openFlashlight();
                findViewById<ImageView>(R.id.light_btn).setImageResource(R.drawable.ic_highlight_yellow_36dp);
            }else {//关闭灯光
                mZXingView.closeFlashlight();
                findViewById<ImageView>(R.id.light_btn).setImageResource(R.drawable.ic_highlight_black_36dp);
            }

            mLightStatus=!mLightStatus;
        }

        var recordQtyBtn=findViewById<Button>(com.velnevo.test1.R.id.record_qty)
        // The label shows the quantity that each following scan will record.
        recordQtyBtn.text="录入数量："+getRecordQty().toString()

        recordQtyBtn.setOnClickListener {
            Log.d("recordQty click","yes")
            getInputCallback("录入数量",getRecordQty().toString(),getRecordQty().toString()){
                // Non-numeric input returns early and leaves both the stored quantity and the
                // label unchanged; for example "abc" is ignored, while "3" is stored and shown.
                val qty = it.toIntOrNull() ?: return@getInputCallback
                getSharepre("record_qty")?.edit()?.putInt("qty", qty)?.apply()
                var recordQtyBtn=findViewById<Button>(R.id.record_qty)
                recordQtyBtn.text="录入数量："+it
            }
        }

    }

    /**
     * Defaults to 1 when no quantity is stored; scanRecord2Db and addNotFoundBarcode read it at
     * call time.
     */
    fun getRecordQty():Int{
        var qty=getSharepre("record_qty")?.getInt("qty", 1)
        return qty!!
    }

    /**
     * The camera opens each time the screen becomes visible and is closed again in onStop, so the
     * two callbacks must stay paired.
     */
    override fun onStart() {
        super.onStart()
        mZXingView.startCamera();
        mZXingView.startSpotAndShowRect();

    }

    override fun onStop() {
        mZXingView.stopCamera();
        super.onStop()
    }


    override fun onDestroy() {
        mZXingView.onDestroy();
        super.onDestroy()
    }

    /**
     * In single mode the camera stops and the text returns in the "scanResult" extra, with the
     * result code the caller passed as "result_code", or 75 when none was given.
     */
    fun handleResult(result:String?){
        if (scanType == MainActivity.SCAN_TYPE_ONE) {
            mZXingView.stopCamera()
            val resultCode=intent.getIntExtra("result_code",75)
            TestUtil.pe("scanActivity resultCode",resultCode)
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("scanResult", result)
            this.setResult(resultCode, intent)
            this.finish()
        }else{
            mZXingView.stopSpot();
            scanRecord2Db(result);
            var startTime=TimeUtil.getNowTime()
            var endTime=TimeUtil.getNowTime()
            TestUtil.pe("startTime",startTime);
            TestUtil.pe("endTime",endTime);
        }
    }

    /**
     * Returns before assigning database when no type is stored. scanRecord2Db and deleteLastItem
     * test the same empty type first and return before they touch database.
     */
    fun initDb(){
        var scanInputType=getSharepre("scan_input_info")?.getString("type","")
        if (scanInputType==""){
            return
        }

        database = (this.getApplication() as MyApplication).getDB();
        when(scanInputType) {
            BaseFragment.IN_STORE->{
                var docno=getSharepre("docno_keep")?.getString("in","").toString();
                mDbModel=InItemModel(this.database)

            }
            BaseFragment.OUT_STORE->{
                mDbModel=OutItemModel(this.database)
            }
            BaseFragment.INVENTORY_STORE->{
                mDbModel=InventoryItemModel(this.database)
            }
        }

    }

    /**
     * Saves one scan for the current document type. A true result leads to handleAddSuccess; a
     * false result leads to a coded prompt and sound.
     */
    fun scanRecord2Db(result:String?){
        var scanInputType=getSharepre("scan_input_info")?.getString("type","")
        Log.d("scanInputType",scanInputType)
        if (scanInputType==""){
            showConfirmTip("缺失记录扫描结果类型")
            return
        }
        var scanInputDocno=""


        // Normalizes the barcode so that " ab12 " is saved as "AB12"; a null result becomes an
        // empty string.
        var barcode=result?.trim()?.toUpperCase()?:""
        // Every type except scan-out needs a document number; scan-out saves with an empty one.
        if (scanInputType != BaseFragment.SCAN_OUT_STORE) {
            val docno=getSharepre("scan_input_info")?.getString("docno","")
            if (docno==""){
                showConfirmTip("缺失记录扫描结果单号")
                return
            }else if (docno!=null){
                scanInputDocno=docno.trim().toUpperCase()
            }

        }
        // If the stored type matches no branch below, isSuccess stays false and the prompt uses
        // this base model's code and msg.
        var model=DbModel()
        var isSuccess=false;
        var record_qty=getRecordQty()

        Log.d("scanInputType 扫描入库记录类型",scanInputType)
        Log.d("barcode",barcode)
        Log.d("docno",scanInputDocno)
        when(scanInputType){
            BaseFragment.IN_STORE->{
                Log.d("扫码录入","入库单")
                model=InItemModel(this.database);
                isSuccess=model.addScanInItem(scanInputDocno,barcode,record_qty);
            }

            BaseFragment.OUT_STORE->{
                Log.d("出库单",barcode)
                model=OutItemModel(this.database)
                isSuccess=model.addScanInItem(scanInputDocno,barcode,record_qty)
            }

            BaseFragment.INVENTORY_STORE->{
                model=InventoryItemModel(this.database)
                Log.d("扫码录入","盘点单")
                Log.d("扫码录入barcode",barcode)
                // A missing shelf number defaults to "1"; the else branch covers a null
                // preferences object.
                val shelf_no=getSharepre("shelf")?.getString("shelf_no", "1")
                if (shelf_no!=null) {
                    isSuccess=model.addScanInItem(scanInputDocno,barcode,shelf_no,record_qty);
                }else{
                    isSuccess=model.addScanInItem(scanInputDocno,barcode,"1",record_qty);
                }
            }
            BaseFragment.SCAN_OUT_STORE->{
                Log.d("扫码出库",barcode)
                model = ScanOutItemModel(this.database);
                isSuccess=model.addScanInItem(scanInputDocno,barcode,record_qty);
            }
        }

        // A true result from addScanInItem is handled as a saved record and goes to
        // handleAddSuccess. A false result shows the prompt for model.code.
        if (!isSuccess){
            Log.d("model.code",model.code.toString())
            if(model.code==0){
                Log.d("出库检查","记录成功");
            }

            // A barcode missing from an inventory document offers to add it remotely. Scanning
            // resumes after scan_interval, whatever the user answers and however the add ends.
            if (model.code ==1&&scanInputType==BaseFragment.INVENTORY_STORE){

                var msg = "单据不存在条码:" + result + "，是否在系统中增加条码（需要在网络较好的地方）"
                showConfirmCallback(msg) {
                    if (result!=null) {
                        addNotFoundBarcode(scanInputDocno, result)
                    }
                }
                startScan(true)
                return
            }
            // Code 1 appends the raw, untrimmed result to the message, so msg "X" with result
            // "ab12" becomes "X:ab12".
            if(model.code==1){
                model.msg+= ":$result"
                playAudio(R.raw.order_no_found_goods)
            }
            if(model.code==2 || model.code==3 ||model.code==4){
                playAudio(R.raw.record_err)
            }
            // Code 5 replaces whatever message the model set with a fixed text.
            if (model.code == 5) {
                model.msg = "当前商品出库数量已满"
                playAudio(R.raw.goods_quantity_is_full)
            }
            if (model.code==6){
                playAudio(R.raw.record_err)
            }

            // Every failure other than the inventory case above ends here, and spotting restarts
            // as soon as the dialog callback fires.
            showConfirmCallback(model.msg){
                startScan(false)
            }

        }else{
            handleAddSuccess(model)

        }
    }


    /**
     * Needs mInsertItemMap filled by addScanInItem or addNotFoundItem. num is the list size plus
     * one before insertion, so the third record gets 3 and the numbers shown descend from the top.
     */
    fun handleAddSuccess(model:DbModel){
        if(model.mInsertItemMap !=null){
            var num = mScanRecordList .size + 1
            var barcode_long=model.mInsertItemMap["barcode_long"].toString()
            var serialno=model.mInsertItemMap["serialno"].toString()
            var rowId=model.mInsertItemMap["id"].toString()
            var qty=model.mInsertItemMap["qty"].toString()
            Log.d("record barcodeLong", barcode_long )
            var addItem = mapOf(
                "num"  to num,
                "barcode_long"  to barcode_long,
                "serialno" to serialno,
                "id" to rowId,
                "qty" to qty
            );

            addItem.also {

                mScanRecordList.add(0, it)
            }


            // The total is recomputed over every row; quantities 2, 1 and 3 give 6, which is both
            // shown and spoken.
            var scan_total=0
            mScanRecordList .forEach {  scan_total+=it["qty"].toString().toInt() }
            findViewById<TextView>(R.id.scan_total).text=scan_total.toString()

            ttsSpeak(scan_total.toString())
            // The list refresh and the delayed restart are both posted to the UI thread.
            doAsync {
                uiThread {
                    refreshScanRecordList()
                    startScan(true)
                }
            }
        }
    }

    /**
     * Posts the document number and the untrimmed result. On success the reply is cast to a map
     * and stored locally with the shelf number and the quantity captured at call time, then shown
     * through handleAddSuccess. Scanning was already re-armed by scanRecord2Db, independent of
     * this request.
     */
    fun addNotFoundBarcode(docno:String,barcode:String){
        var addQty = getRecordQty()
        HttpThread()
            .setUrl("depot/MIventoryItem/AddNotFoundBarcode")
            .setRequestMethod(HttpUtil.POST)
            .setParams(
                mapOf<String, String>(
                    "docno" to docno,
                    "barcode" to barcode

                )
            )
            .setHttpListener(object : HttpListener {
                override fun success(data: Any?) {
                    var model = InventoryItemModel(database)

                    val shelf_no=getSharepre("shelf")?.getString("shelf_no", "1")
                    var flag:Boolean
                    if (shelf_no!=null) {
                        // The reply data is cast straight to a mutable map; addNotFoundItem
                        // decides success, and a false flag shows the model's message.
                        flag=model.addNotFoundItem(docno, data as MutableMap<String, Any>, shelf_no,addQty)
                    }else{
                        flag=  model.addNotFoundItem(docno, data as MutableMap<String, Any>, "1",addQty)
                    }

                        if (flag) {
                            doAsync {
                                uiThread {
                                    handleAddSuccess(model)
                                }
                            }

                        } else {
                            showConfirmTip(model.msg)
                        }
                }

                // A request error only shows its message; no local row is added.
                override fun error(code: Double, msg: String) {
                    showConfirmTip(msg)
                }
            }).start()
    }

    /**
     * Repeats the type and document checks of scanRecord2Db, then deletes the head row of
     * mScanRecordList by its id and barcode_long through the model for the stored type.
     */
    fun deleteLastItem(){
        Log.d("deleteLastItem","1")
        val type:String=getSharepre("scan_input_info")?.getString("type","").toString()
        if (type==""){
            Log.d("deleteLastItem","缺失记录扫描结果类型")
            showConfirmTip("缺失记录扫描结果类型")
            return
        }

        val docno:String?=getSharepre("scan_input_info")?.getString("docno","")
        // Scan-out is allowed to have an empty document number, in line with how its records were
        // saved.
        if (docno=="" && type!=BaseFragment.SCAN_OUT_STORE){
            Log.d("deleteLastItem","缺失记录扫描结果单号")
            showConfirmTip("缺失记录扫描结果单号")
            return
        }


        val newDocno=docno?.trim()?.toUpperCase()?:""

        // With no recorded rows there is nothing to delete, so the method returns without a
        // prompt.
        if (mScanRecordList .size==0) {
            Log.d("deleteLastItem","mScanRecordList.size == 0")
            return
        }
        var record = mScanRecordList[0];
        val delId = record["id"].toString().toInt()
        val delBarcodeLong=record["barcode_long"].toString()
        var isDeleted=false;
        var itemModel=DbModel()
        if (type== BaseFragment.IN_STORE){
            Log.d("deleteLastItem","删除入库记录")
            itemModel=InItemModel(database)
            isDeleted=itemModel.delScanInItem(newDocno,delBarcodeLong,delId)
        }
        if (type== BaseFragment.OUT_STORE){
            Log.d("deleteLastItem","删除出库记录")
            Log.d("docno barcode delId",newDocno+" "+delBarcodeLong+" "+delId)
            itemModel=OutItemModel(database)
            isDeleted=itemModel.delScanInItem(newDocno,delBarcodeLong,delId)
        }

        if(type== BaseFragment.INVENTORY_STORE){
            Log.d("deleteLastItem","删除盘点记录")
            itemModel=InventoryItemModel(database)
            // Inventory deletion passes the shelf value "1".
            isDeleted=itemModel.delScanInItem(newDocno,delBarcodeLong,delId,"1")
        }
        if(type== BaseFragment.SCAN_OUT_STORE){
            itemModel=ScanOutItemModel(database)
            isDeleted=itemModel.delScanInItem(newDocno,delBarcodeLong,delId)
        }



        // On failure the row stays in the list and the model's message is shown.
        if (!isDeleted){
            showConfirmTip(itemModel.msg)
            playAudio(R.raw.del_error)
        }else{
            val toast  = Toast. makeText(this, "删除最后一条记录", Toast.LENGTH_SHORT)
            toast.show()
            toast.show()



            // Sums every row after the head before it is removed; quantities [3, 2, 1] show 3.
            val scan_total = mScanRecordList.drop(1).sumOf { it["qty"].toString().toInt() }
            findViewById<TextView>(R.id.scan_total).text=scan_total.toString();

            mScanRecordList.removeAt(0);
            refreshScanRecordList()
            playAudio(R.raw.del_item);
        }
    }

    /**
     * Spotting stops before the result is handled, so no further decodes arrive until startScan or
     * startSpot re-arms it.
     */
    override fun onScanQRCodeSuccess(result: String?) {
        recordOk();
        mZXingView.stopSpot();
        Log.d("onScanQRCodeSuccess",result)
        handleResult(result)

    }


//打开摄像头失败
    override fun onScanQRCodeOpenCameraError() {
        // The toast is posted to the UI thread whatever thread reports the error.
        doAsync {
            uiThread {
                showToast("打开摄像头失败")
            }
        }
    }
//环境光暗的提示
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
    }

    /**
     * Reuses one Toast, so rapid messages replace its text instead of queueing.
     */
    fun showToast(content:String){
        if (toast==null){
            toast=Toast.makeText(this, content, Toast.LENGTH_SHORT)
        }else{
            toast!!.setText(content)
        }
        toast!!.show()
    }


    fun recordOk(){

        // The sound plays unless the caller passed "speak" as false, and only when the player
        // exists.
        if (intent.getBooleanExtra("speak",true)&&mMediaPlayer!=null){
            mMediaPlayer.start()
        }
    }


    /**
     * Builds a new adapter over the same list on every refresh rather than notifying the existing
     * one.
     */
    fun refreshScanRecordList(){
         Log.d("refreshScanList",mScanRecordList.toString())

                if (mRecycleView!=null) {
                    mRecycleView.setAdapter(ScanRecordAdapter(mScanRecordList))
                }

    }


}
