/*
 * Base for the inventory pager pages; refreshData does nothing until overridden.
 */
package com.velnevo.wms.ui.store.inventory

import com.velnevo.wms.ui.base.BaseFragment

open class IvBaseFragment : BaseFragment() {

    open fun refreshData(){
    }

}
