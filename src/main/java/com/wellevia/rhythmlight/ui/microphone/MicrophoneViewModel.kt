/*
 * Holds a phone-microphone flag, initially true, handed out as mutable LiveData through
 * isPhoneMic().
 */
package com.wellevia.rhythmlight.ui.microphone

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MicrophoneViewModel : ViewModel() {
    private val isPhoneMic = MutableLiveData<Boolean>().apply {
        value = true
    }

    internal fun isPhoneMic():MutableLiveData<Boolean> = isPhoneMic
}
