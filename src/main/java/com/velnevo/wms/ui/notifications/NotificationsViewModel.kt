/*
 * Keeps a fixed notifications label in a private MutableLiveData and exposes it only as read-only
 * LiveData.
 */
package com.velnevo.wms.ui.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NotificationsViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}
