/*
 * Base page whose refreshData hook does nothing until a subclass overrides it.
 */
package com.velnevo.wms.ui.store.noOrder

import com.velnevo.wms.ui.base.BaseFragment

open class InBaseFragment : BaseFragment() {

    open fun refreshData() {

    }

}
