/*
 * Serves three fragment pages for one outbound order, building each page in getItem from the order
 * map given to the secondary constructor. Every fragment created is kept in two places: in
 * fragmentList, which refreshFragmentData walks to reload the attached pages, and in fragmentMap,
 * under a fixed key per page. destroyItem removes a page from the list, but the map keeps the last
 * fragment made for each key. The secondary constructor must supply the order before the pager
 * asks for any page, since getItem reads mOrder.
 */
package com.velnevo.wms.ui.store.out

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OutOrderPagerAdapter constructor(fm: FragmentManager):FragmentStatePagerAdapter(fm){
    var fragmentList : MutableList<OutBaseFragment> = mutableListOf()

    var fragmentMap: MutableMap<String, OutBaseFragment> = mutableMapOf()

    var mContext: Context? = null
    lateinit var mOrder: Map<String,Any>

    constructor(fm: FragmentManager,context: Context,order: Map<String,Any>) : this(fm) {
        this.mContext = context
        this.mOrder = order
    }

    /**
     * Only positions 0 to 2 assign fragment; any other index makes the add below throw. Each call
     * appends to fragmentList, which refreshFragmentData walks; destroyItem drops it again.
     */
    override fun getItem(i: Int): Fragment {
        lateinit var fragment : OutBaseFragment
        if (i == 0) {
            fragment = OutOrderFragment(mOrder)
            fragmentMap["out_order_fragment"] = fragment
        }
        if (i == 1) {
            fragment = OutItemFragment(mOrder)
            fragmentMap["out_item_fragment"] = fragment
        }
        if (i == 2) {
            fragment = OutCheckItemFragment(mOrder)
            fragmentMap["out_check_item_fragment"] = fragment
        }
        fragmentList.add(fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        // Removing the destroyed object from the list keeps refreshFragmentData from reaching a
        // page the pager has released.
        fragmentList.remove(`object`)
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence {

        if (position == 0) {
            return "单据信息"
        }
        if (position == 1) {
            return "出库商品"
        }
        if (position == 2) {
            return "验货记录"
        }
        return "OBJECT " + (position + 1)
    }

    fun refreshFragmentData() {
        for (fragment in fragmentList) {
            if (fragment.isAdded) fragment.refreshData()
        }
    }
}
