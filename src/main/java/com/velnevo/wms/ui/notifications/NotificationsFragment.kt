/*
 * Builds the settings screen. onCreateView inflates the layout into mView, and setViewData then
 * sets each control from the "setting" preferences and attaches listeners that write changes back
 * under the same keys. Switches control voice reporting and voice on item deletion, and a tappable
 * row edits the scan interval through an input prompt. Two radio pairs choose the network line and
 * the record mode. The screen also opens the video explanation activity, shows the app version and
 * the user name from the "session" preferences, and wires up logout.
 */
package com.velnevo.wms.ui.notifications

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.velnevo.wms.R
import com.velnevo.wms.activity.VideoExplainActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.utils.Class2Json

class NotificationsFragment : BaseFragment() {
    /**
     * Root of the inflated layout. It is assigned in onCreateView before setViewData runs, and
     * every view lookup goes through it, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mView: View;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_notifications, container, false)
        setViewData()
        return mView
    }


    fun setViewData() {
        val isVoiceReport = mView.findViewById<Switch>(R.id.is_voice_report)
        val isVoiceDownDelItem = mView.findViewById<Switch>(R.id.is_voice_down_del_item)
        val scanIntervalEdit = mView.findViewById<TextView>(R.id.scan_interval_edit)
        val scanIntervalEditLayout = mView.findViewById<RelativeLayout>(R.id.scan_interval_edit_layout)
        val sharePreferences = getSharepre("setting")
        // If getSharepre returns null, setup stops here with a NullPointerException. The Config
        // default applies only when the key is absent.
        val voiceReportVal = sharePreferences?.getBoolean("is_voice_report", Config.VOICE_REPORT_NUMBER) ?: throw NullPointerException()
        isVoiceReport.setChecked(voiceReportVal)

        val isVoiceDownDelItemVal = sharePreferences?.getBoolean("is_voice_down_del_item", Config.IS_VOICE_DOWN_DEL_ITEM) ?: throw NullPointerException()
        isVoiceDownDelItem.setChecked(isVoiceDownDelItemVal)

        // Float.toString always keeps a decimal part, so a stored 1.5 shows as "1.5" and a stored
        // 2 shows as "2.0".
        var scanIntervalVal = sharePreferences?.getFloat("scan_interval", Config.SCAN_INTERVAL) ?: throw NullPointerException()
        scanIntervalEdit.setText(scanIntervalVal.toString())

        // The switch listeners are attached only after the stored states are applied, so restoring
        // those states writes nothing back. Each later toggle is saved at once with apply.
        isVoiceReport.setOnCheckedChangeListener { compoundButton, b ->
            getSharepre("setting")?.edit()?.putBoolean("is_voice_report",b)?.apply()
        }
        isVoiceDownDelItem.setOnCheckedChangeListener { compoundButton, b ->
            getSharepre("setting")?.edit()?.putBoolean("is_voice_down_del_item",b)?.apply()
        }
        scanIntervalEditLayout.setOnClickListener{
            // Empty or non-numeric text is ignored: the field and the stored interval keep their
            // values.
            getInputCallback("扫描间隔","时间单位为秒"){
                val interval = it.toFloatOrNull() ?: return@getInputCallback
                // The field shows the text exactly as typed, so an entry of "2" stays "2" here,
                // while the saved 2.0 reads back as "2.0" the next time the screen opens.
                scanIntervalEdit.setText(it)
                getSharepre("setting")?.edit()?.putFloat("scan_interval",interval)?.apply()
            }
        }

        val videoExplainLayout = mView.findViewById<RelativeLayout>(R.id.video_explain_layout)
        videoExplainLayout.setOnClickListener{
            val videoIntent = Intent(activity, VideoExplainActivity::class.java)
            startActivity(videoIntent)
        }



        val networkLine = mView.findViewById<RadioButton>(R.id.network_line_special)
        // Each radio listener saves only when its button becomes checked. The button being
        // unchecked receives b as false and writes nothing.
        networkLine.setOnCheckedChangeListener { compoundButton, b ->
            if(b){
                getSharepre("setting")?.edit()?.putString("network_line", "special")?.apply()
            }
        }

        val networkLineNormal = mView.findViewById<RadioButton>(R.id.network_line_normal)
        networkLineNormal.setOnCheckedChangeListener { compoundButton, b ->
            if(b){
                getSharepre("setting")?.edit()?.putString("network_line", "normal")?.apply()
            }
        }

        // The radio listeners are already attached, so the setChecked(true) below fires one of
        // them and saves the same value again. Any stored value other than "normal" selects the
        // special line, and a missing key counts as "normal".
        val networkLineVal = getSharepre("setting")?.getString("network_line","normal")
        if(networkLineVal == "normal"){
            networkLine.setChecked(false)
            networkLineNormal.setChecked(true)
        }else{
            networkLine.setChecked(true)
            networkLineNormal.setChecked(false)
        }


        val versionNo = mView.findViewById<TextView>(R.id.version_no)
        versionNo.setText(Config.VERSION.toString());

        val recordModeMobile = mView.findViewById<RadioButton>(R.id.record_mode_mobile)
        recordModeMobile.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                getSharepre("setting")?.edit()?.putString(
                    "record_mode", Config.RECORD_MODE_MOBILE)?.apply()
            }
        }
        val recordModePda = mView.findViewById<RadioButton>(R.id.record_mode_pda)
        recordModePda.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                getSharepre("setting")?.edit()?.putString(
                    "record_mode", Config.RECORD_MODE_PDA)?.apply()
            }
        }

        // Reuses the preferences fetched at the top. A value that matches neither mode leaves both
        // buttons as the layout set them. Otherwise the matching setChecked(true) fires its
        // listener, which saves the same mode again.
        val recordModeVal = sharePreferences?.getString("record_mode",Config.RECORD_MODE_MOBILE)
        if(recordModeVal == Config.RECORD_MODE_MOBILE){
            recordModeMobile.setChecked(true)
            recordModePda.setChecked(false)
        }
        if(recordModeVal == Config.RECORD_MODE_PDA){
            recordModePda.setChecked(true)
            recordModeMobile.setChecked(false)
        }

        val logoutBtn = mView.findViewById<Button>(R.id.logout_btn)
        logoutBtn.setOnClickListener {
            logout();
        }
        val userNameView = mView.findViewById<TextView>(R.id.user_name)
        val userVal = getSharepre("session")?.getString("user","")
        // An absent or empty "user" entry leaves the name view unchanged. Otherwise
        // Class2Json.getMap parses the stored string, and its NAME entry is shown.
        if(userVal != null && userVal != ""){
            var userInfo = Class2Json.getMap(userVal);
            userNameView.setText(userInfo?.get("NAME").toString())
        }
    }
}
