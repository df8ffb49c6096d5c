/*
 * Empty open ViewModel base that models extend for lifecycle-scoped state.
 */
package com.velnevo.wms.ui.base

import androidx.lifecycle.ViewModel

open class BaseModel : ViewModel() {

}
