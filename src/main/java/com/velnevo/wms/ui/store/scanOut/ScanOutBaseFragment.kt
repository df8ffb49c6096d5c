/*
 * Fragment base whose refreshData does nothing unless a subclass overrides it.
 */
package com.velnevo.wms.ui.store.scanOut

import com.velnevo.wms.ui.base.BaseFragment

open class ScanOutBaseFragment: BaseFragment() {
    open fun refreshData() {}
}
