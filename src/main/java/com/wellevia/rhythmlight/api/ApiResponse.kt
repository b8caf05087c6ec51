/*
 * Holds an API reply's integer result and optional message; toString prints it as JSON.
 */
package com.wellevia.rhythmlight.api

import com.wellevia.rhythmlight.util.JsonStringBean

class ApiResponse : JsonStringBean() {
    var result: Int = 0
    var message: String? = null
}
