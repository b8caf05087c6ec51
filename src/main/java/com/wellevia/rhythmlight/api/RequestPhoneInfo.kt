/*
 * Request body pairing an install UUID with an optional phone description sent as phoneMsg.
 */
package com.wellevia.rhythmlight.api

import com.wellevia.rhythmlight.util.JsonStringBean
import com.google.gson.annotations.SerializedName

class RequestPhoneInfo(val uuid: String) : JsonStringBean() {
   @SerializedName("phoneMsg")
   var phoneMsg: String? = null
}
