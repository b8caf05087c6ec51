/*
 * Request body holding an install UUID and a list of device strings, serialized under deviceList.
 */
package com.wellevia.rhythmlight.api

import com.wellevia.rhythmlight.util.JsonStringBean
import com.google.gson.annotations.SerializedName

class RequestMacAddrs(val uuid: String) : JsonStringBean() {
    @SerializedName("deviceList")
    val deviceList: MutableList<String> = ArrayList()
}
