/*
 * Application class that, on startup, installs default pull-to-refresh header and footer views,
 * sets up the API client and preferences, copies bundled music assets to the app's external music
 * folder, and sends this install's ID with phone details to the server. The refresh defaults are
 * set at construction. onCreate must initialise the API before calling hlea, and must open
 * preferences before reading the stored ID.
 */
package com.wellevia.rhythmlight

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import androidx.core.content.edit
import com.wellevia.rhythmlight.api.WelleviaApi
import com.wellevia.rhythmlight.api.RequestPhoneInfo
import com.wellevia.rhythmlight.util.FileUtil
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaApplication
import com.scwang.smartrefresh.header.WaterDropHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.UUID

class RhyLightApplication : JoshuaApplication() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var sharedPreferences: SharedPreferences

    /**
     * Runs when the application object is constructed, before onCreate, so refresh layouts created
     * later pick up these defaults.
     */
    init {

        // set Refresh Header
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            WaterDropHeader(context)
        }

        // set Refresh Footer
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(context)

                // Set theme's Accent color.
                .setAccentColorId(R.color.grey_9B9B9B)
                .setPrimaryColorId(R.color.white)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // 初始化 Api
        WelleviaApi.initApi(this)

        // 初始化 Preferences
        sharedPreferences = getSharedPreferences(Config.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        // 复制歌曲到外部存储目录
        initAssets()

        // 初始化UUID
        val id = sharedPreferences.getString("uuid", null)?.takeUnless { it.isBlank() } ?: run {
            // A new ID is a random UUID with its four dashes removed and upper-cased, giving 32
            // hex characters. It is saved so later launches reuse it, and a missing or blank
            // stored value makes a new one.
            UUID.randomUUID().toString().replace("-", "").uppercase().apply {
               sharedPreferences.edit { putString("uuid", this@apply) }
            }
        }

        // 建立手机信息
        val requestPhone = RequestPhoneInfo(id).apply {
            // The four fields are joined with underscores, so on SDK 33 the string ends in
            // _android-33.
            phoneMsg = Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.HARDWARE + "_android-"+ Build.VERSION.SDK_INT
        }

        // 发送手机信息
        WelleviaApi.hlea(requestPhone)
            .observeOn(Schedulers.newThread())
            .subscribe(
                {
                    JLog.D(TAG, "[response]: $it")
                },
                {
                    it.printStackTrace()
                }
            )
    }

    /**
     * 初始化音乐,复制到外部存储目录
     */
    private fun initAssets() {
        val list = assets.list(Config.ASSETS_MUSIC_DIR)
        // The !! throws if external storage is unavailable.
        val path = getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.absolutePath
        list?.also {
            for (name in it) {
                JLog.E(TAG, "[name]:$name [path]:${Config.ASSETS_MUSIC_DIR}${File.separatorChar}${name}")                                           // debug
                // Each asset is copied in its own disk IO task, so the copies run off the main
                // thread and may finish after onCreate returns.
                appExecutors.diskIO().execute {
                    FileUtil.copyFile(assets.open("${Config.ASSETS_MUSIC_DIR}${File.separatorChar}$name"), path, name)          // copy to external storage
                }
            }
        }
    }

}
