/*
 * Holds the chosen timing target and an observable flag, starting false, for whether one exists.
 */
package com.wellevia.rhythmlight.ui.timing

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class TimingViewModel : ViewModel() {
    val hasTarget: MutableLiveData<Boolean> = MutableLiveData()
    var target: TimingTarget? = null

    init {
        hasTarget.value = false
    }

}
