/*
 * Keeps one observable Boolean, isAllPick, which starts as false so observers get a value straight
 * away.
 */
package com.wellevia.rhythmlight.ui.device

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DeviceAddViewModel : ViewModel() {
    internal val isAllPick = MutableLiveData<Boolean>()

    init {
        isAllPick.value = false
    }
}
