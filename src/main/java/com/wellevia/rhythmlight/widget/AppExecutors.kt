/*
 * Gives one single-thread executor per instance, so disk tasks run in order.
 */
package com.wellevia.rhythmlight.widget

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors {
    private val diskIO = Executors.newSingleThreadExecutor()

    fun diskIO(): Executor = diskIO
}
