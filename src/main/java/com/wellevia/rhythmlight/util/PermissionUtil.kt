/*
 * Wraps the AndroidX permission calls. checkPermissions needs every listed permission granted, so
 * an empty list gives true. The request's outcome comes back to the activity under requestCode.
 */
package com.wellevia.rhythmlight.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtil {
    fun checkPermissions(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    fun requestPermissions(activity: Activity, permissions: List<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
}
