/*
 * Application base that keeps a list of live JoshuaActivity instances, fed by their onCreate and
 * onDestroy. It uses that list to look up or finish activities by class name, or to finish them
 * all and end the process. At start it sets up logging and an AppExecutors instance. It also
 * checks which services and processes are running and whether the app is exempt from battery
 * optimizations, and it can open the system request for that exemption.
 */
package com.wellevia.rhythmlight.widget

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.wellevia.rhythmlight.util.JLog
import kotlin.system.exitProcess

open class JoshuaApplication : Application() {
    protected val TAG = javaClass.simpleName

    /**
     * Entries are kept in creation order and leave on onDestroy or when finished through this
     * class.
     */
    protected val activities = mutableListOf<Activity>()

    internal lateinit var appExecutors: AppExecutors
        private set

    override fun onCreate() {
        JLog.D(TAG, "onCreate")
        super.onCreate()
        // When no external files directory is available, an empty path is passed instead of null.
        JLog.initLog(getExternalFilesDir("LOG")?.path ?: "", 30, true)
        appExecutors = AppExecutors()
    }

    internal fun createActivity(activity: Activity) {
        activities.add(activity)
    }

    internal fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    internal fun checkActivity(activityClazz: Class<out Activity>): Boolean {
        activities.forEach {
            // The match uses only the simple class name, so the package is not compared.
            if (it.javaClass.simpleName == activityClazz.simpleName) return true
        }
        return false
    }

    internal fun finishActivity(name: String) {
        // Finished entries are collected and removed after the loop, because removing them inside
        // forEach would change the list while it is being iterated. The removeActivity call from
        // their later onDestroy then finds nothing to remove.
        val finishedList = mutableListOf<Activity>()
        activities.forEach {
            if (it.javaClass.simpleName == name) {
                it.finish()
                finishedList.add(it)
            }
        }
        activities.removeAll(finishedList)
    }

    internal fun finishAll() {
        val finishedList = mutableListOf<Activity>()
        activities.forEach {
            it.finish()
            finishedList.add(it)
        }
        activities.removeAll(finishedList)
        // The process ends right after the finish calls, so the activities' onDestroy may never
        // run.
        exitProcess(0)
    }

    internal fun isServiceRunning(serviceClassName: String): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From Android 8.0 this deprecated call returns only the caller's own services, so on
        // those versions only this app's services can match.
        val serviceList = activityManager.getRunningServices(Integer.MAX_VALUE)

        serviceList.forEach {
            JLog.D(TAG, "[process]: ${it.service.className} [service]:$serviceClassName")
            if (it.service.className == serviceClassName) {
                return true
            }
        }
        return false
    }

    /**
     * Each name must equal the processName of some running app process, and an empty list gives
     * false. For example, names [p1, p2] with running processes p1 and p3 give flags [true,
     * false], so the result is false.
     */
    internal fun isServicesAllRunning(processNames: List<String>): Boolean {
        if (processNames.isEmpty()) return false
        val processTagList = MutableList(processNames.size) { false }

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processList = activityManager.runningAppProcesses

        processList.forEach {
            processNames.forEachIndexed { index, processName ->
                JLog.D(TAG, "[process]: ${it.processName} [service]:${processName}")
                if (it.processName == processName) {
                    processTagList[index] = true
                    // stop at the first matching name and go on with the next process
                    return@forEach
                }
            }
        }
        processTagList.forEach {
            if (!it) return false
        }
        return true
    }

    internal fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Devices below Android 6.0 have no Doze mode, so they are treated as already exempt.
        if (powerManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        } else {
            return powerManager.isIgnoringBatteryOptimizations(packageName)
        }
    }

    internal fun requestIgnoreBatteryOptimizations() {
        // Any failure to start the settings screen, such as no activity handling the action, is
        // caught, printed and otherwise ignored.
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
