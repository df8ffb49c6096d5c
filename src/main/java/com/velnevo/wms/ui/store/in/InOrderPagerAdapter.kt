/*
 * Supplies a view pager with the three pages of an inbound-order screen, each built from the same
 * order map. getItem records every page it creates in fragmentMap and fragmentList, and
 * destroyItem takes the page back out of the list. refreshFragmentData then asks only the listed
 * pages that are still attached to reload.
 */
package com.velnevo.wms.ui.store.`in`

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class InOrderPagerAdapter : FragmentStatePagerAdapter {

    var mContext: Context? = null

    lateinit var mOrder: Map<String, Any>

    /**
     * mOrder is lateinit, so only this constructor lets getItem run; with just the one-argument
     * constructor, reading mOrder throws.
     */
    constructor(fm: FragmentManager, context: Context, order: Map<String, Any>) : this(fm) {
        mContext = context
        mOrder = order
    }

    constructor(fm: FragmentManager) : super(fm)

    override fun getItem(i: Int): Fragment {
        lateinit var fragment: InBaseFragment

        // getCount returns 3, so the pager asks only for 0, 1 and 2, and each of these assigns
        // fragment before it is used.
        when (i) {
            0 -> {
                fragment = InStockOrderFragment(mOrder)
                fragmentMap["in_order_fragment"] = fragment
            }
            1 -> {
                fragment = InItemFragment(mOrder)
                fragmentMap["in_item_fragment"] = fragment
            }
            2 -> {
                fragment = InCheckItemFragment(mOrder)
                fragmentMap["in_check_item_fragment"] = fragment
            }
        }

        // fragmentMap keeps only the newest fragment per key, while this list keeps the instances
        // getItem has returned until the pager destroys them.
        fragmentList.add(fragment)

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        // This removes the same instance the pager passes back, so the list holds only pages the
        // pager still keeps.
        fragmentList.remove(`object`)
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> return "单据信息"
            1 -> return "入库商品"
            2 -> return "验货记录"
        }

        // Any position past 2 gets a generated title: position 3 gives OBJECT 4.
        return "OBJECT " + (position + 1)
    }

    var fragmentMap: MutableMap<String, InBaseFragment> = mutableMapOf()

    var fragmentList: MutableList<InBaseFragment> = mutableListOf()

    fun refreshFragmentData() {
        for (fragment in fragmentList) {
            // A listed page that is detached is skipped, so refreshData runs only on added
            // fragments.
            if (fragment.isAdded) fragment.refreshData()
        }
    }
}
