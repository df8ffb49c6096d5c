/*
 * Supplies three scan-out pages to a pager and records the fragment instances it creates so they
 * can all be told to reload. getItem builds a new fragment on each call, appends it to
 * fragmentList and stores the latest one per page in fragmentMap. destroyItem takes the instance
 * back out of the list but leaves the map entry. refreshFragmentData walks the list and refreshes
 * only the fragments still attached.
 */
package com.velnevo.wms.ui.store.scanOut

import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ScanOutPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    var mContext: Context? = null

    constructor(fm: FragmentManager, context: Context) : this(fm) {
        this.mContext = context
    }

    var fragmentList = mutableListOf<ScanOutBaseFragment>()
    /**
     * Keyed by page name; a later getItem for the same page overwrites the entry.
     */
    var fragmentMap = mutableMapOf<String,ScanOutBaseFragment>()

    /**
     * getCount keeps i within 0 to 2, so the lateinit fragment is assigned before it is used.
     */
    override fun getItem(i: Int): Fragment {

        lateinit var fragment: ScanOutBaseFragment

        when (i) {
            0 -> {
                fragment = ScanOutSummaryFragment()
                fragmentMap["scan_out_summary_fragment"] = fragment
            }
            1 -> {
                fragment = ScanOutItemFragment()
                fragmentMap["scan_out_item_fragment"] = fragment
            }
            2 -> {
                fragment = ScanOutCheckItemFragment()
                fragmentMap["scan_out_check_item_fragment"] = fragment
            }
        }

        // Every instance the pager asks for is appended here until destroyItem drops it; the map
        // keeps only the latest per key.
        fragmentList.add(fragment)

        Log.d("fragment len",fragmentList.size.toString())
        Log.d("fragment",fragment.toString())
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        // Once the instance is removed here, refreshFragmentData no longer reaches it.
        fragmentList.remove(`object`)
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "入库信息"
            1 -> "商品汇总"
            2 -> "验货记录"
            else -> "OBJECT " + (position + 1)
        }
    }

    fun refreshFragmentData() {
        // The isAdded check skips detached fragments, since the item page's refreshData needs an
        // attached context.
        for (fragment in fragmentList) {
            if (fragment.isAdded) fragment.refreshData()
        }
    }
}
