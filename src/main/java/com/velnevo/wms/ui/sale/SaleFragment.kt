/*
 * Shows a fixed three-row menu of stock documents (in-store, out-store and inventory) and turns a
 * row tap into a scan, then into navigation to the matching screen. setViewData wires the
 * RecyclerView and then calls setRecyclerAdapter, which builds the rows and a click handler. A tap
 * writes the row's tag to the "scan_input_info" preferences and starts ScanActivity with a request
 * code for that row. onActivityResult stores the scanned text there as "docno" and, for a known
 * request code and a non-null result, navigates with that text as the "docno" argument.
 */
package com.velnevo.wms.ui.sale

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnevo.wms.MainActivity
import com.velnevo.wms.R
import com.velnevo.wms.activity.ScanActivity
import com.velnevo.wms.ui.base.BaseFragment
import com.velnevo.wms.ui.shop.ShopFragment

class SaleFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sale, container, false)
        setViewData(inflater, container, savedInstanceState, view)

        return view

    }

    /**
     * Must run after the layout is inflated, because it looks up saleFunList in that view and
     * throws NullPointerException if the view or the list is missing. mRecyclerView is assigned
     * before setRecyclerAdapter runs, since that method sets the adapter on it.
     */
    fun setViewData(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?, view: View?) {
        val recyclerView: RecyclerView? = view?.findViewById(R.id.saleFunList)
        if (recyclerView == null) {
            throw NullPointerException()
        }
        mRecyclerView = recyclerView

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        mLayoutManager = LinearLayoutManager(activity)

        // The linear type is the default, and a saved state may replace it before the layout
        // manager is applied.
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            val serializable = savedInstanceState.getSerializable(KEY_LAYOUT_MANAGER)
            // A saved Bundle without KEY_LAYOUT_MANAGER fails here rather than falling back to the
            // linear default.
            if (serializable == null) {
                throw TypeCastException("null cannot be cast to non-null type " +
                        "com.velnevo.wms.ui.base.BaseFragment.LayoutManagerType")
            }
            mCurrentLayoutManagerType = serializable as LayoutManagerType
        }
        // The non-null assertion cannot fail here, because the value was assigned a few lines
        // above.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType!!)

        mRecyclerView.addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )

        setRecyclerAdapter()
    }

    /**
     * Build the function list and set it as the RecyclerView's adapter
     */
    fun setRecyclerAdapter(){
        // Each row is a map whose keys must match the ones SaleFunAdapter.onBindViewHolder reads:
        // "name", "tag", "left_icon" and "right_icon".
        val dataSet = ArrayList<Map<String, Any>>()
        val rightIcon = resources.getDrawable(R.drawable.ic_right_black_24dp)
        // setCompoundDrawables draws a drawable at its current bounds, so each icon needs bounds
        // before the adapter uses it. The arrow keeps its minimum size.
        rightIcon.setBounds(0, 0, rightIcon.minimumWidth, rightIcon.minimumHeight)

        val checkIcon = resources.getDrawable(R.mipmap.check)
        // The three left icons are fixed at 70 by 70 pixels.
        checkIcon.setBounds(0, 0, 70, 70)
        val inStoreIcon = resources.getDrawable(R.mipmap.in_store)
        inStoreIcon.setBounds(0, 0, 70, 70)
        val outStoreIcon = resources.getDrawable(R.mipmap.out_store)
        outStoreIcon.setBounds(0, 0, 70, 70)

        // The order of add calls is the on-screen order and the adapter position of each row.
        dataSet.add(mapOf(
                "name" to "1.入库单",
                "tag" to IN_STORE,
                "left_icon" to inStoreIcon,
                "right_icon" to rightIcon
        ))
        dataSet.add(mapOf(
                "name" to "2.出库单",
                "tag" to OUT_STORE,
                "left_icon" to outStoreIcon,
                "right_icon" to rightIcon
        ))
        dataSet.add(mapOf(
                "name" to "3.盘点单",
                "tag" to INVENTORY_STORE,
                "left_icon" to checkIcon,
                "right_icon" to rightIcon
        ))

        val adapter = SaleFunAdapter(dataSet)
        adapter.setOnClickListener(object : SaleFunAdapter.OnClickListener {
            override fun onClick(viewHolder: SaleFunAdapter.ViewHolder, position: Int) {
                // The tag comes from the row's "tag" entry, which onBindViewHolder copied onto the
                // TextView. A tag that is null or not a String makes the cast throw.
                val tag = viewHolder.item.tag
                if (tag == null) {
                    throw TypeCastException("null cannot be cast to non-null type kotlin.String")
                }
                val navigateTag = tag as String
                // The chosen tag is stored under "type" in "scan_input_info" before the scanner
                // starts.
                val editor = getSharepre("scan_input_info")?.edit()
                // commit writes synchronously, so the type is already stored by the time
                // ScanActivity starts.
                editor?.putString("type", navigateTag)?.commit()
                // All three start the same scan mode and differ only by request code, which
                // onActivityResult checks.
                when(navigateTag) {
                    IN_STORE -> {
                        val intent = Intent(context, ScanActivity::class.java)
                        intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                        startActivityForResult(intent, ShopFragment.IN_STORE_CODE)
                    }
                    INVENTORY_STORE -> {
                        val intent = Intent(context, ScanActivity::class.java)
                        intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                        startActivityForResult(intent, ShopFragment.INVENTORY_STORE_CODE)
                    }
                    OUT_STORE -> {
                        val intent = Intent(context, ScanActivity::class.java)
                        intent.putExtra("scan_type", MainActivity.SCAN_TYPE_ONE)
                        startActivityForResult(intent, ShopFragment.OUT_STORE_CODE)
                    }
                }
            }
        })
        mRecyclerView.setAdapter(adapter)
    }

    /**
     * Runs for any request code and any result code. Only the three request codes used above lead
     * to navigation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scanResult = data?.getStringExtra("scanResult")
        val sharepre = getSharepre("scan_input_info")
        // "docno" is written before the request code is checked, so results from other requests
        // also reach this preference.
        sharepre?.edit()?.putString("docno", scanResult)?.commit()
        // OUT_STORE_CODE comes from the out-store row. Only a non-null result navigates, carrying
        // docno.
        if (requestCode == ShopFragment.OUT_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别")
            } else {
                // Every branch follows the same pattern: a null scan shows a toast, and any other
                // string, even an empty one, navigates with it.
                findNavController().navigate(R.id.action_HomeFragment_to_OutCheckFragment,
                        bundleOf("docno" to scanResult))
            }
        }
        if (requestCode == ShopFragment.IN_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别")
            } else {
                findNavController().navigate(R.id.action_HomeFragment_to_InStockFragment,
                        bundleOf("docno" to scanResult))
            }
        }
        if (requestCode == ShopFragment.INVENTORY_STORE_CODE) {
            if (scanResult == null) {
                showToast("扫描识别")
            } else {
                findNavController().navigate(R.id.action_HomeFragment_to_InventoryFragment,
                        bundleOf("docno" to scanResult))
            }
        }
    }

    /**
     * Throws if the fragment is not attached, and the cast fails if the host activity is not a
     * MainActivity.
     */
    fun getMainActivity(): MainActivity {
        val activity = getActivity()
        if (activity == null) {
            throw TypeCastException("null cannot be cast to non-null type com.velnevo.wms.MainActivity")
        }
        return activity as MainActivity
    }
}
