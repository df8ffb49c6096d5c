/*
 * Open subclass of BaseFragment that adds refreshData, an overridable hook that does nothing by
 * default.
 */
package com.velnevo.wms.ui.store.`in`

import com.velnevo.wms.ui.base.BaseFragment

/*
    粒度为in
 */
open class InBaseFragment : BaseFragment() {
    open fun refreshData() {

    }
}
