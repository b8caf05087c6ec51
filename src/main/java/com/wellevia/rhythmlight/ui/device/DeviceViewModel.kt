/*
 * Holds two observable values, a light switch flag and a device count, which start as false and 0
 * so observers get a value straight away.
 */
package com.wellevia.rhythmlight.ui.device

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DeviceViewModel : ViewModel() {
    internal val lightSwitch = MutableLiveData<Boolean>()
    internal val deviceCount = MutableLiveData<Int>()

    init {
        lightSwitch.value = false
        deviceCount.value = 0
    }
}
