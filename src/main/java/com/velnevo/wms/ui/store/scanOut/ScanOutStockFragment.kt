/*
 * Hosts a pager of scan-out pages for one document number, and switches the host MainActivity to
 * continuous scanning with speech off while it lives. onDestroy restores single scanning and
 * speech. onCreateView reads the docno argument, registers a broadcast receiver on the activity
 * and then wires the pager. Selecting any page asks the pager adapter to refresh its fragments. A
 * refresh_min_order broadcast and a result from the IN_STORE_CODE request both end in getViewData,
 * which here only logs.
 */
package com.velnevo.wms.ui.store.scanOut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.shop.ShopFragment
import com.velnevo.wms.utils.TestUtil

class ScanOutStockFragment : BaseFragment() {


    lateinit var mScanOutPagerAdapter: ScanOutPagerAdapter
    lateinit var mView: View

    var mContext: Context? = null;


    lateinit var mDocno: String



    var mIsBroadcastUpdate = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("ScanOutStockFragment:", "onCreateView")
        noOrderScanType = BaseFragment.NO_ORDER_IN_SCAN_NO
        mContext = context
        mView = inflater.inflate(R.layout.fragment_scan_out_stock, container, false)
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_CONTINUOUS
        (activity as MainActivity).mSpeak = false
        // Calling toString on the nullable result turns a missing docno argument into the string
        // "null", so mDocno is always initialized after this line.
        mDocno = arguments?.getString("docno").toString()


        setBroadcastReceiver();
        // setViewData looks the pager up in mView, so it has to run after the inflate above.
        setViewData();

        return mView
    }

    override fun onDestroy() {
        (activity as MainActivity).mScanType = MainActivity.SCAN_TYPE_ONE
        (activity as MainActivity).mSpeak = true
        if (mMyBroadcastReceiver != null) {
            context?.let {
                it.unregisterReceiver(mMyBroadcastReceiver);
            }
        }
        super.onDestroy()

    }

    lateinit var mMyBroadcastReceiver: MyBroadcastReceiver

    /**
     * Registered on the activity for three actions, replacing the one a previous onCreateView
     * registered; onDestroy unregisters it.
     */
    fun setBroadcastReceiver() {
        // If this runs a second time on the same fragment, unregistering first leaves only one
        // live receiver instead of stacking another registration.
        if (::mMyBroadcastReceiver.isInitialized) activity?.unregisterReceiver(mMyBroadcastReceiver)
        mMyBroadcastReceiver = MyBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction("scan_result")
        filter.addAction("del_check_item") // 删除
        filter.addAction("refresh_min_order")
        activity?.registerReceiver(mMyBroadcastReceiver, filter);
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TestUtil.pe("InCheckFragment", "接收到广播")

            if (intent?.action == "scan_result") {
                intent?.getStringExtra("scan_result")
            }
            if (intent?.action == "refresh_min_order") {
                // Records that a refresh broadcast arrived before reloading through getViewData.
                mIsBroadcastUpdate = true;
                getViewData();
            }
        }
    }

    fun getViewData() {
        Log.d("NoOrderInStockFragment", "无单入库")
    }

    fun setViewData() {
        mScanOutPagerAdapter = ScanOutPagerAdapter(childFragmentManager, requireContext())
        mPager = mView.findViewById(R.id.pager)
        mPager.setAdapter(mScanOutPagerAdapter)


        mPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                TestUtil.pe("viewPager position", position)
                // Every page change refreshes the adapter's fragments, so the page swiped to shows
                // current data.
                mScanOutPagerAdapter.refreshFragmentData()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ShopFragment.IN_STORE_CODE) {
            // Without a scanResult extra, the document number stays as it was and nothing reloads.
            data?.getStringExtra("scanResult")?.let {
                mDocno = it;
                getViewData();
            }

        }
    }

    lateinit var mPager: ViewPager
}
