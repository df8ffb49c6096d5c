/*
 * Supplies a three-page pager over one inventory order map: an order page, an item page and a
 * check-record page, each built fresh from the same order. Each created fragment is tracked in a
 * list and pruned in destroyItem, so refreshFragmentData can tell every page still held to reload.
 * getPageTitle gives a fixed title per page, with a numbered fallback outside 0..2.
 */
package com.velnevo.wms.ui.store.inventory

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.velnevo.wms.ui.store.out.InventoryOrderFragment

class InventoryOrderPagerAdapter : FragmentStatePagerAdapter {
    /**
     * Delegates to the FragmentManager-only constructor first, so mOrder has to be set here before
     * getItem runs, or reading the lateinit order throws.
     */
    constructor(fm: FragmentManager, context: Context, order: Map<String, Any>) : this(fm) {
        mContext = context
        mOrder = order;
    }

    override fun getItem(i: Int): Fragment {
        // Unassigned for positions outside 0..2, so access below throws
        lateinit var fragment: IvBaseFragment
        when (i) {
            0 -> {
                fragment = InventoryOrderFragment(mOrder)
                fragmentMap["inventory_order_fragment"] = fragment
            }
            1 -> {
                fragment = InventoryItemFragment(mOrder)
                fragmentMap["inventory_item_fragment"] = fragment
            }
            2 -> {
                fragment = InventoryCheckItemFragment(mOrder)
                fragmentMap["inventory_check_item_fragment"] = fragment
            }
        }
        // Every created fragment is kept here until destroyItem drops it, so refreshFragmentData
        // reaches it. The map holds only the latest fragment per page.
        fragmentList.add(fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        // Removing the released fragment keeps refreshFragmentData from calling into pages the
        // state adapter has dropped; an object not in the list is simply ignored.
        fragmentList.remove(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0->"单据信息"
            1->"盘点商品"
            2->"盘点记录"
            else -> {
                "OBJECT " + (position + 1)
            }
        }
    }

    constructor(fm: FragmentManager) : super(fm) {

    }
    override fun getCount(): Int {
        // Fixed page count; it has to match the three branches in getItem and getPageTitle.
        return 3
    }
    var fragmentList: MutableList<IvBaseFragment> = ArrayList()
    var fragmentMap: MutableMap<String, IvBaseFragment> = mutableMapOf()
    var mContext: Context? = null
    lateinit var mOrder: Map<String, Any>

    /**
     * Refreshes the fragments that getItem has returned and the pager still holds.
     */
    fun refreshFragmentData(){
        fragmentList.forEach {
            // isAdded skips fragments not currently attached to an activity.
            if (it.isAdded) it.refreshData()
        }
    }
}
