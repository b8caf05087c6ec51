package com.wellevia.rhythmlight.util

import com.google.gson.Gson
import java.io.Serializable

/**
 * toString() gives the bean's JSON, which Gson reads back.
 */
open class JsonStringBean : Serializable {
    @Transient
    protected val TAG: String = javaClass.simpleName

    override fun toString(): String = Gson().toJson(this)
}
