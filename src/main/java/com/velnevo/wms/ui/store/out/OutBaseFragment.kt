/*
 * Open fragment base whose refreshData hook does nothing unless a subclass overrides it.
 */
package com.velnevo.wms.ui.store.out

import com.velnevo.wms.ui.base.BaseFragment

open class OutBaseFragment : BaseFragment() {
    open fun refreshData() {}
}
