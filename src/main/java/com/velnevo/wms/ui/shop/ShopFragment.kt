/*
 * Shows a list of warehouse operations (in-store, out-store, inventory, scan return, no-order
 * in-store) and routes a tap either to a picker of pending documents, straight to another screen,
 * or to a scanning activity. A click first records the chosen operation type in the
 * "scan_input_info" preferences. Order-based operations with pending documents offer a selector.
 * Without pending documents, they start a scanner with a request code, and onActivityResult maps
 * that code back to a destination. The scanned or picked document number is also stored under
 * "docno" in the same preferences before navigating.
 */
package com.velnevo.wms.ui.shop

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.activity.PdaActivity
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.base.Config
import com.velnevo.wms.ui.base.Table
import com.velnevo.wms.ui.sale.SaleFunAdapter
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.selector

class ShopFragment : BaseFragment() {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * must stay distinct and non-zero for routing to work.
     */
    companion object {
        val INVENTORY_STORE_CODE = 75
        val IN_STORE_CODE = 86
        val OUT_STORE_CODE = 88
    }
    /**
     * Assigned once per onCreateView; reading it earlier throws because it is lateinit.
     */
    lateinit var mView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_shop, container, false)
        setViewData(inflater, container, savedInstanceState, mView)
        checkVersionUpdate()

        return mView
    }

    fun setViewData(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?, view:View) {
        mRecyclerView = view.findViewById(R.id.shopFunList)
        mLayoutManager = LinearLayoutManager(activity)

        mCurrentLayoutManagerType = BaseFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER
        // A saved instance state overrides the linear default chosen just above, so the layout
        // type survives recreation.
        savedInstanceState?.let {
            mCurrentLayoutManagerType =
                savedInstanceState.getSerializable(KEY_LAYOUT_MANAGER) as BaseFragment.LayoutManagerType
        }

        // The layout manager is applied before the adapter is attached in setRecyclerAdapter.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType)

        mRecyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))

        setRecyclerAdapter()
    }


    fun setRecyclerAdapter() {
        var datas = mutableListOf<Map<String, Any>>()
        var rightIcon = resources.getDrawable(R.drawable.ic_right_black_24dp)
        // Each drawable gets explicit bounds because a Drawable starts with empty bounds. The
        // arrow uses its minimum size, and the left icons use a fixed 70 by 70.
        rightIcon.setBounds(0, 0, rightIcon.getMinimumWidth(), rightIcon.getMinimumHeight())

        var checkIcon = resources.getDrawable(R.mipmap.check)
        checkIcon.setBounds(0, 0, 70, 70)
        var inStoreIcon = resources.getDrawable(R.mipmap.in_store)
        inStoreIcon.setBounds(0, 0, 70, 70)
        var outStoreIcon = resources.getDrawable(R.mipmap.out_store)
        outStoreIcon.setBounds(0, 0, 70, 70)

        // Each row carries a display name, a tag that the click handler compares as a String, and
        // two icons. The numbers in the names are only display text; the scan-return row reuses
        // the inventory icon.
        datas.add(mapOf("name" to "1.入库单", "tag" to IN_STORE, "left_icon" to inStoreIcon, "right_icon" to rightIcon))
        datas.add(mapOf("name" to "2.出库单", "tag" to OUT_STORE, "left_icon" to outStoreIcon, "right_icon" to rightIcon))
        datas.add(mapOf("name" to "3.盘点单", "tag" to INVENTORY_STORE, "left_icon" to checkIcon, "right_icon" to rightIcon))
        datas.add(mapOf("name" to "4.扫码退货", "tag" to SCAN_OUT_STORE, "left_icon" to checkIcon, "right_icon" to rightIcon))
        datas.add(mapOf("name" to "5.无单入库", "tag" to NO_ORDER_IN_STORE, "left_icon" to inStoreIcon, "right_icon" to rightIcon))

        var adapter = SaleFunAdapter(datas)
            .setOnClickListener(object : SaleFunAdapter.OnClickListener {
                override fun onClick(viewHolder: SaleFunAdapter.ViewHolder, position: Int) {
                    var row = viewHolder.item
                    // The tag is cast to String, so every row's tag must be a String or the click
                    // throws.
                    var tag = row.tag as String
                    var requestCode = 0
                    Log.d("tag", tag)
                    var sharepre = getSharepre("scan_input_info")
                    // The type is saved before any branch, so it is overwritten even if the user
                    // later dismisses the picker. commit writes synchronously.
                    sharepre?.edit()?.putString("type", tag)?.commit()

                    // The selector lists two fixed actions and then one entry per pending order.
                    // For example, orders A1 and A2 give titles [新入库单, 清空数据新开单, A1, A2], and
                    // choosing index 3 opens A2. With no orders, control falls through to
                    // openScanPage with this request code.
                    if (tag == IN_STORE) {
                        requestCode = IN_STORE_CODE
                        var orders = inOrders
                        if (orders.size > 0) {
                            var titles = mutableListOf("新入库单", "清空数据新开单")
                            for (it in orders) {
                                titles.add(it["docno"].toString())
                            }
                            activity?.selector("选择入库单", titles) { dialogInterface, i ->
                                if (i == 0) {
                                    // Index 0 scans a new document and keeps any locally stored
                                    // item rows.
                                    openScanPage(requestCode)
                                }
                                else if (i == 1) {
                                    // Both item tables are cleared inside one transaction before
                                    // scanning, so either both are emptied or, on failure, neither
                                    // is.
                                    database.use {
                                        transaction {
                                            delete(Table.IN_ITEM)
                                            delete(Table.IN_CHECK_ITEM)
                                        }
                                    }
                                    openScanPage(requestCode)
                                }
                                else {
                                    // An existing document is reopened without scanning. Its
                                    // number is saved and passed with is_old set to "yes".
                                    var sp = getSharepre("scan_input_info")
                                    sp?.edit()?.putString("docno", titles[i])?.commit()
                                    findNavController().navigate(R.id.action_ShopFragment_to_InStockFragment, bundleOf("docno" to titles[i], "is_old" to "yes"))
                                }
                            }
                            // The selector callback runs later. Returning here stops the code
                            // below from opening the scanner immediately, while the dialog is
                            // still shown.
                            return
                        }
                    }
                    else if (tag == OUT_STORE) {
                        // Mirrors the in-store branch, using the out-store orders, tables and
                        // destination.
                        requestCode = OUT_STORE_CODE
                        var orders = outOrders
                        if (orders.size > 0) {
                            var titles = mutableListOf("新出库单", "清空数据新开单")
                            for (it in orders) {
                                titles.add(it["docno"].toString())
                            }
                            activity?.selector("选择出库单", titles) { dialogInterface, i ->
                                if (i == 0) {
                                    openScanPage(requestCode)
                                }
                                else if (i == 1) {
                                    database.use {
                                        transaction {
                                            delete(Table.OUT_ITEM)
                                            delete(Table.OUT_CHECK_ITEM)
                                        }
                                    }
                                    openScanPage(requestCode)
                                }
                                else {
                                    var sp = getSharepre("scan_input_info")
                                    sp?.edit()?.putString("docno", titles[i])?.commit()
                                    findNavController().navigate(R.id.action_ShopFragment_to_OutCheckFragment, bundleOf("docno" to titles[i], "is_old" to "yes"))
                                }
                            }
                            return
                        }
                    }
                    else if (tag == INVENTORY_STORE) {
                        // Mirrors the in-store branch, but clearing data here also removes the
                        // inventory order table, three tables in all.
                        requestCode = INVENTORY_STORE_CODE
                        var orders = inventoryOrders
                        if (orders.size > 0) {
                            var titles = mutableListOf("新盘点单", "清空数据新开单")
                            for (it in orders) {
                                titles.add(it["docno"].toString())
                            }
                            activity?.selector("选择盘点单", titles) { dialogInterface, i ->
                                if (i == 0) {
                                    openScanPage(requestCode)
                                }
                                else if (i == 1) {
                                    database.use {
                                        transaction {
                                            delete(Table.INVENTORY_ORDER)
                                            delete(Table.INVENTORY_ITEM)
                                            delete(Table.INVENTORY_CHECK_ITEM)
                                        }
                                    }
                                    openScanPage(requestCode)
                                }
                                else {
                                    var sp = getSharepre("scan_input_info")
                                    sp?.edit()?.putString("docno", titles[i])?.commit()
                                    findNavController().navigate(R.id.action_ShopFragment_to_InventoryFragment, bundleOf("docno" to titles[i], "is_old" to "yes"))
                                }
                            }
                            return
                        }
                    }
                    else if (tag == NO_ORDER_IN_STORE) {
                        // The no-order and scan-return operations skip both the picker and the
                        // scanner and open their screens directly.
                        findNavController().navigate(R.id.action_ShopFragment_to_NoOrderInStockFragment, bundleOf("is_old" to "yes"))
                        return
                    }
                    else if (tag == SCAN_OUT_STORE) {
                        findNavController().navigate(R.id.action_ShopFragment_to_ScanOutStockFragment, bundleOf("is_old" to "yes", "type" to SCAN_OUT_STORE))
                        return
                    }

                    // An unmatched tag reaches here with requestCode 0, which onActivityResult does
                    // not route anywhere.
                    Log.d("入库单 requestCode", requestCode.toString())

                    // Reached only for an order-based operation whose pending list is empty.
                    openScanPage(requestCode)
                }

            })

        mRecyclerView.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is null when no intent comes back or it lacks the "scanResult" extra.
        val scanResult = data?.getStringExtra("scanResult")
        Log.d("入库单 requestCode", requestCode.toString())
        var sharepre = getSharepre("scan_input_info")
        // The document number is stored before the request code is checked, even when it is null.
        // For SharedPreferences, a null string is the same as removing the key.
        sharepre?.edit()?.putString("docno", scanResult)?.commit()

        // The code chooses the destination: 75 goes to inventory, 86 to in-stock and 88 to
        // out-check. Unlike the picker path, these navigations pass no is_old flag. Any other
        // code, such as 0, navigates nowhere.
        if (requestCode == INVENTORY_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别失败")
                return
            }

            findNavController().navigate(R.id.action_ShopFragment_to_InventoryFragment, bundleOf("docno" to scanResult))
        }
        else if (requestCode == IN_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别失败")
                return
            }

            findNavController().navigate(R.id.action_ShopFragment_to_InStockFragment, bundleOf("docno" to scanResult))
        }
        else if (requestCode == OUT_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别失败")
                return
            }

            findNavController().navigate(R.id.action_ShopFragment_to_OutCheckFragment, bundleOf("docno" to scanResult))
        }
    }

    /**
     * Starts a single-scan activity whose result comes back through onActivityResult with the same
     * request code.
     */
    fun openScanPage(requestCode:Int) {
        val pref = getSharepre("setting")
        // The mode comes from the "setting" preferences and defaults to mobile. A missing
        // preference store yields null, which becomes "null" and so selects ScanActivity.
        val mode = pref?.getString("record_mode", Config.RECORD_MODE_MOBILE)
        // Only an exact match with the PDA mode opens PdaActivity. Both activities receive the
        // same scan_type, so they differ only in the capture method.
        if (mode.toString() == Config.RECORD_MODE_PDA) {
            val intent = Intent(context, PdaActivity::class.java)
            intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
            startActivityForResult(intent, requestCode)
        }
        else {
            val intent = Intent(context, ScanActivity::class.java)
            intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
            startActivityForResult(intent, requestCode)
        }
    }
}
