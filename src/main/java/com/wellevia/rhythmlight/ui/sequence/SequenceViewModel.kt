/*
 * Holds four observable three-int arrays. sequences and sequence1 start as 0,0,0, while sequence2
 * and sequence3 start as -1,-1,-1, so each observer receives a value as soon as it subscribes.
 */
package com.wellevia.rhythmlight.ui.sequence

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SequenceViewModel : ViewModel() {

    internal val sequences = MutableLiveData<IntArray>().apply { value = intArrayOf(0,0,0) }
    internal val sequence1 = MutableLiveData<IntArray>().apply { value = intArrayOf(0,0,0) }
    internal val sequence2 = MutableLiveData<IntArray>().apply { value = intArrayOf(-1,-1,-1) }
    internal val sequence3 = MutableLiveData<IntArray>().apply { value = intArrayOf(-1,-1,-1) }
}
