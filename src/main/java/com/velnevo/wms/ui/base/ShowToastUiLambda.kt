package com.velnevo.wms.ui.base

class ShowToastUiLambda(val outer: ShowToastLambda) : Function1<BaseFragment, Unit> {
    override fun invoke(it: BaseFragment) {
        // Hands on to ShowToastAction, which shows the fragment's toast.
        ShowToastAction(outer.fragment).invoke(it)
    }
}
