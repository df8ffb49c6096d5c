/*
 * Base activity for the app's screens, bundling spoken prompts, a RecyclerView layout switcher, a
 * loading spinner, Anko dialogs and a background HTTP worker. Speech needs initTextToSpeech first:
 * its engine callback sets isSuccessTTS, and ttsSpeak and playAudio stay silent until then.
 * HttpThread runs off the main thread and toggles the spinner around the request. It reads the
 * JSON reply as a map with code, msg and data, then calls a HttpListener. Volume keys go to an
 * optional MainActivity.VolumeListener before default handling.
 */
package com.velnevo.wms.activity

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.store_helper.utils.HttpUtil
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.velnevo.wms.MainActivity
import com.velnevo.wms.MyApplication
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Config

import java.util.Locale

import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.design.textInputEditText
import org.jetbrains.anko.uiThread

open class BaseActivity:AppCompatActivity() {
    protected val TAG = "RecyclerViewFragment"
    protected val KEY_LAYOUT_MANAGER = "layoutManager"
    protected val SPAN_COUNT = 2
    protected val DATASET_COUNT = 60

    /**
     * Set true only when the engine starts and accepts the Chinese locale; until then ttsSpeak
     * silently drops text.
     */
    var isSuccessTTS = false

    var mLastRawId = 0

    /**
     * Reassigned from MyApplication at the start of every HttpThread run, so it is never read
     * before the first request.
     */
    lateinit var httpUtil: HttpUtil

    /**
     * Created only when the voice-report setting is on, which is why onDestroy checks
     * isInitialized before shutting it down.
     */
    lateinit var textToSpeech:TextToSpeech

    open lateinit var mMediaPlayer:MediaPlayer

    /**
     * The view setRecyclerViewLayoutManager works on; it must be assigned before that call or the
     * lateinit access throws.
     */
    lateinit var mRecycleView:RecyclerView

    enum class LayoutManagerType{
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER,
    }


    /**
     * When set, onKeyDown offers both volume keys to it before the default handling.
     */
    var mVolumeListener:MainActivity.VolumeListener?=null

    fun setVolumeListener(volumeListener: MainActivity.VolumeListener){
        this.mVolumeListener = volumeListener
    }


    lateinit var mLayoutManager: RecyclerView.LayoutManager

    var mCurrentLayoutManagerType: LayoutManagerType? = null

    /**
     * Separate from mRecycleView above; setRecyclerViewLayoutManager does not touch this field.
     */
    protected lateinit var mRecyclerView: RecyclerView
    lateinit protected var mDataset: List<Any>

    var mDialog:AlertDialog?=null

    fun initTextToSpeech(){
        // Reads is_voice_report from the setting preferences, falling back to
        // Config.VOICE_REPORT_NUMBER when the key is absent.
        val voice_switch = getSharepre("setting")?.getBoolean("is_voice_report", Config.VOICE_REPORT_NUMBER) ?: Config.VOICE_REPORT_NUMBER
        if (voice_switch) {
            textToSpeech = TextToSpeech(this, object : TextToSpeech.OnInitListener {
                override fun onInit(status: Int) {

                    if (status == TextToSpeech.SUCCESS) {
                        val result = textToSpeech.setLanguage(Locale.CHINA)
                        // Only these two results enable speech; any other language result, or an
                        // init status other than SUCCESS, leaves isSuccessTTS false.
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
    fun setRecyclerViewLayoutManager(layoutManagerType:LayoutManagerType?) {
        var scrollPosition = 0

        // If a layout manager has already been set, get current scroll position.
        if (mRecycleView.layoutManager != null) {
            // GridLayoutManager extends LinearLayoutManager, so the cast holds for both managers
            // this method installs. For example, if item 7 is the first fully visible, the new
            // manager scrolls back to 7.
            scrollPosition = (mRecycleView.layoutManager as LinearLayoutManager)
                    .findFirstCompletelyVisibleItemPosition()
        }

        // A null type falls into the else branch and gets the linear layout.
        when (layoutManagerType) {
            LayoutManagerType.GRID_LAYOUT_MANAGER -> {
                // SPAN_COUNT of 2 lays the items out in two columns.
                mLayoutManager = GridLayoutManager(this, SPAN_COUNT)
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER
            }
            LayoutManagerType.LINEAR_LAYOUT_MANAGER-> {
                mLayoutManager = LinearLayoutManager(this)
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
            }
            else -> {
                mLayoutManager = LinearLayoutManager(this)
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER
            }
        }

        mRecycleView.layoutManager = mLayoutManager
        mRecycleView.scrollToPosition(scrollPosition)
    }

    // 显示loading
    fun startLoading(){
        // Hops to a background task and then posts to the UI thread, so this can be called from
        // any thread, including HttpThread.run.
        doAsync {
            uiThread {
                // Layouts without a spin_kit view are skipped instead of crashing.
                if(findViewById<SpinKitView>(R.id.spin_kit)!=null) {
                    findViewById<SpinKitView>(R.id.spin_kit).visibility = View.VISIBLE
                }
            }
        }
    }


    // 隐藏loading
    fun stopLoading(){
        doAsync {
            uiThread {
                if(findViewById<SpinKitView>(R.id.spin_kit)!=null) {
                    findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                }
            }
        }
    }



    interface HttpListener{
        fun success(data:Any?)
        /**
         * The code is a Double because Gson turns every JSON number into Double when parsing into
         * a plain map.
         */
        fun error(code:Double,msg:String)
    }

    /**
     * Inner so that run can reach the activity's spinner, dialogs and application. Chain the
     * setters, then call start(); urlStr and listener are lateinit, so run throws if either was
     * never set.
     */
    inner class HttpThread: Thread() {

        var requestMethod = HttpUtil.GET
        lateinit var urlStr:String
        lateinit var listener:HttpListener
        var mParams:Map<String,String>?=null
        fun setUrl(url:String):HttpThread{
            // Slashes are trimmed from both ends before HOST is prefixed. For example,
            // "/order/list?id=3/" becomes HOST + "order/list?id=3&gokey=" + GOKEY, while a URL
            // without '?' gets "?gokey=" instead.
            val mUrl = url.trim('/')
            urlStr = if(mUrl.indexOf("?") > 0) {
                Config.HOST + mUrl + "&gokey=" + Config.GOKEY
            }else{
                Config.HOST + mUrl + "?gokey=" + Config.GOKEY
            }
            return this
        }

        /**
         * Taken as is, without HOST or gokey.
         */
        fun setFullUrl(url:String):HttpThread{
            urlStr = url
            return this
        }

        fun setParams(params:Map<String, String>):HttpThread{
            mParams = params
            return this
        }

        fun setRequestMethod(method:Int):HttpThread{
            this.requestMethod = method
            return this
        }

        fun setHttpListener(listener:HttpListener):HttpThread{
            this.listener = listener
            return this
        }

        override fun run() {
            super.run()
            startLoading()
            println("地址:${urlStr}")
            httpUtil = (application as MyApplication).getHttpUtil()
            var response: String? = null
            // Any requestMethod other than GET or POST leaves response null.
            if(requestMethod == HttpUtil.GET){
                response = httpUtil.get(urlStr)
            }
            if(requestMethod == HttpUtil.POST){
                response = httpUtil.post(urlStr, mParams, null)
            }
            stopLoading()
            // An empty reply is reported through error with a fixed code and message, and no
            // parsing is attempted.
            if(response == ""){
                listener.error(10086.toDouble(), "网络请求失败")
                return
            }
            try{
                val map = HashMap<String, Any>()
                // Parsing into a HashMap class turns every number into a Double, which is why code
                // is compared with 0.0. For example, {"code":0,"msg":"ok","data":[…]} leads to
                // success with the list, while {"code":3,"msg":"x"} leads to error(3.0, "x").
                val res: Map<String, Any> = Gson().fromJson(response, map.javaClass)
                // A missing code or a missing or non-string msg makes these casts throw, which the
                // catch below turns into a dialog instead of a listener call.
                val code = res["code"] as Double
                val msg = res["msg"] as String
                if(code == 0.toDouble()){
                    // The listener runs on this worker thread, so listeners must switch threads
                    // themselves before touching views.
                    listener.success(res["data"])
                }else{
                    listener.error(code, msg)
                }
            }catch (e:Exception){
                // Exceptions thrown inside the listener callbacks are caught here as well and
                // shown as a tip.
                showConfirmTip(e.toString())
            }
        }
    }

    fun showConfirmTip(content:String?){
        doAsync {
            uiThread {
                // The earlier tip is cancelled first so only one shows at a time, and a null
                // content just closes it.
                mDialog?.cancel()
                if (content != null) {
                    mDialog = this@BaseActivity.alert(content, "温馨提示！") {
                        positiveButton(android.R.string.yes) {
                        }
                    }.show()
                }
            }
        }
    }

    fun showConfirmCallback(content:String?,call:()->Unit){
        doAsync {
            uiThread {
                if (content != null) {
                    // Not kept in mDialog, so showConfirmTip never cancels this dialog; call runs
                    // only when the positive button is pressed.
                    this@BaseActivity.alert(content, "温馨提示！") {
                        positiveButton(android.R.string.yes) {
                            call()
                        }
                    }.show()
                }
            }
        }
    }


    /**
     * Shows a dialog with one text field and passes its text to callback on the positive button;
     * the negative button closes the dialog without calling it.
     */
    fun getInputCallback(tipTitle:String,hint:String,callback:(value:String)->Unit){
        doAsync {
            uiThread {
                this@BaseActivity.alert {
                    customView {
                        // Declared lateinit so the button lambdas can capture it; it is assigned
                        // before the dialog is shown, so no click can find it unset.
                        lateinit var text: TextInputEditText
                        title = tipTitle
                        text = textInputEditText() {
                            this.hint = hint
                        }
                        positiveButton(android.R.string.yes) {
                            callback(text.text.toString())
                        }
                        negativeButton(android.R.string.no) {

                        }
                    }
                }.show()
            }
        }
    }

    /**
     * Same as the overload above, but the field starts filled with defaultText.
     */
    fun getInputCallback(tipTitle:String,hint:String,defaultText:String,callback:(value:String)->Unit){
        doAsync {
            uiThread {
                this@BaseActivity.alert {
                    customView {
                        lateinit var text: TextInputEditText
                        title = tipTitle
                        text = textInputEditText() {
                            this.hint = hint
                            setText(defaultText)
                        }
                        positiveButton(android.R.string.yes) {
                            callback(text.text.toString())
                        }
                        negativeButton(android.R.string.no) {

                        }
                    }
                }.show()
            }
        }
    }


    companion object {
        // 各提示音对应朗读的文字（BaseFragment.playAudio 也用）
        val AUDIO_TEXTS = mapOf(
                R.raw.check_over_tip to "验货已完成",
                R.raw.del_error to "删除记录失败",
                R.raw.del_item to "删除一条记录",
                R.raw.goods_quantity_is_full to "当前商品出库数量已满",
                R.raw.order_no_found_goods to "单据不存在的商品",
                R.raw.order_submitted to "单据已提交",
                R.raw.record_err to "记录失败",
                R.raw.record_ok to "记录成功",
                R.raw.submit_error to "提交失败",
                R.raw.submit_success to "提交成功",
                R.raw.reduce_check_fail to "删除出库项失败"
        )
    }

    // 播放音频
    fun playAudio(resourceId:Int) {
        // No sound file is played: the resource id only selects the text to speak, and ids missing
        // from AUDIO_TEXTS produce nothing.
        AUDIO_TEXTS[resourceId]?.apply {
            ttsSpeak(this)
        }
    }

    fun getSharepre(name:String):SharedPreferences{
        return getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    // 文字转语音播放
    fun ttsSpeak(content:String){
        doAsync {
            uiThread {
                if(isSuccessTTS) {
                    Log.d("播放语音",content)
                    // QUEUE_ADD appends to the engine's queue, so prompts fired one after another
                    // are spoken in order rather than cutting each other off.
                    textToSpeech.speak(
                            content,
                            TextToSpeech.QUEUE_ADD,
                            null)
                }
            }
        }
    }


    override fun onDestroy() {
        if (this::textToSpeech.isInitialized) textToSpeech.shutdown()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A listener's Boolean is returned directly, so returning true consumes the key and
        // suppresses the system volume change. With no listener, the key falls through to super.
        when(keyCode){

            KeyEvent.KEYCODE_VOLUME_DOWN ->{
                if(mVolumeListener != null){
                    val handled = mVolumeListener?.down()
                    if (handled != null) {
                        return handled
                    }
                }
            }
            KeyEvent.KEYCODE_VOLUME_UP->{
                if(mVolumeListener != null){
                    val handled = mVolumeListener?.up()
                    if (handled != null) {
                        return handled
                    }
                }
            }
        }
        println("onKeyDown")
        return super.onKeyDown(keyCode, event)
    }
}
