/*
 * Supplies the three pages of the no-order inbound pager: the summary, item and check-record
 * fragments, each with a fixed tab title. getItem builds a fresh fragment every time the pager
 * asks for a page, stores it under a fixed key in fragmentMap and appends it to fragmentList.
 * destroyItem takes it out of the list again. refreshFragmentData walks that list so a caller can
 * reload every live page in one call.
 */
package com.velnevo.wms.ui.store.noOrder

import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class InOrderPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    var mContext: Context? = null

    var fragmentList = mutableListOf<InBaseFragment>()
    /**
     * Holds the latest instance built for each page; each getItem overwrites its key and
     * destroyItem does not remove entries.
     */
    var fragmentMap = mutableMapOf<String, InBaseFragment>()

    constructor(fm: FragmentManager, context: Context) : this(fm) {
        mContext = context
    }

    override fun getCount(): Int {
        // Fixed at three; getItem and getPageTitle only handle positions 0 to 2.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        // The when has no else, so a position outside 0..2 leaves this unset and the return
        // throws.
        lateinit var fragment: InBaseFragment
        when (position) {
            0 -> {
                fragment = NoOrderInSummaryFragment()

                fragmentMap.put("no_order_in_summary_fragment", fragment)
            }
            1 -> {
                fragment = NoOrderInItemFragment()
                fragmentMap.put("no_order_in_item_fragment", fragment)
            }
            2 -> {
                fragment = NoOrderInCheckItemFragment()
                fragmentMap.put("no_order_in_check_item_fragment", fragment)
            }
        }

        /**
         * 添加入fragmentList
         */
        fragmentList.add(fragment)
        Log.d("fragment len", fragmentList.size.toString())
        Log.d("fragment", fragment.toString())

        return fragment
    }

    /**
     * A page the pager destroys leaves fragmentList, so the list holds only the pages the pager
     * still has; getItem adds the new instance when the page comes back.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        fragmentList.remove(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                return "入库信息"
            }
            1 -> {
                return "商品汇总"
            }
            2 -> {
                return "验货记录"
            }

            else -> {
                // 顶部tab标题内容
                return "OBJECT " + (position + 1)
            }
        }
    }

    /**
     * Reloads the pages the pager still holds, whether or not they are visible.
     */
    fun refreshFragmentData(){
        // isAdded skips fragments that are no longer attached to an activity.
        for(fragment: InBaseFragment in fragmentList){
            if (fragment.isAdded) fragment.refreshData()
        }
    }
}
