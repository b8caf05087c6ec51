/*
 * Holds a mode type LiveData starting at 0, not read by ModeFragment.
 */
package com.wellevia.rhythmlight.ui.mode

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ModeViewModel : ViewModel() {

    val modeType = MutableLiveData<Int>().apply {
        value = 0
    }

}
