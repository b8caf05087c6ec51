/*
 * Holds the home screen's device state as LiveData, each seeded with a default: RGB colour mode,
 * light switched off and colour 0.
 */
package com.wellevia.rhythmlight.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    /**设备颜色模式**/
    val colorMode = MutableLiveData<Int>().apply { value = COLOR_MODE_RGB }

    /**设备开光灯状态**/
    val lightSwitch = MutableLiveData<Boolean>().apply { value = false }
    val color = MutableLiveData<Int>().apply { value = 0 }

    companion object {
        /** 颜色模式 **/
        val COLOR_MODE_RGB = 0
        val COLOR_MODE_YELLOW = 1
        val COLOR_MODE_BLACK_WHITE = 2

        /**
         * MODE_MIN and MODE_MAX bound mode values to 0 through 2, the range the three colour mode
         * constants span.
         */
        val MODE_MIN = COLOR_MODE_RGB
        val MODE_MAX = COLOR_MODE_BLACK_WHITE
    }
}
