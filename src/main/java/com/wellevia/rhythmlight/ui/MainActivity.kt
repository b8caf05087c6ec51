/*
 * Hosts the main screen, where five tab fragments share one container. A RadioGroup listener swaps
 * the fragments with hide/show transactions and updates the title. After setup the screen checks a
 * server response for a blocking notice, shows the first tab and requests any missing permissions.
 * Back must be pressed twice within 1.5 seconds to leave. When the screen is destroyed it tears
 * down the Bluetooth manager.
 */
package com.wellevia.rhythmlight.ui

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.api.WelleviaApi
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.ui.device.DeviceActivity
import com.wellevia.rhythmlight.ui.home.HomeFragment
import com.wellevia.rhythmlight.ui.microphone.MicrophoneFragment2
import com.wellevia.rhythmlight.ui.mode.ModeFragment
import com.wellevia.rhythmlight.ui.music.MusicFragment
import com.wellevia.rhythmlight.ui.timing.TimingFragment
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.util.PermissionUtil
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class MainActivity : JoshuaActivity(), RadioGroup.OnCheckedChangeListener {

    /**
     * Time of the last back press that showed the toast, on the elapsedRealtime clock; 0 until the
     * first press.
     */
    private var lastPressBack: Long = 0
    private lateinit var currentFragment: JoshuaFragment
    private lateinit var txt_title: TextView
    /**
     * Index order must match the indices used in onCheckedChanged: 0 home, 1 mode, 2 music, 3
     * microphone, 4 timing.
     */
    private val fragments = mutableListOf<JoshuaFragment>()

    override fun getContentViewId(): Int {
        return R.layout.activity_main
    }

    override fun initData() {
    }

    override fun initView() {
        setStatusBarColor(R.color.black)
        txt_title = findViewById(R.id.txt_title)
        findViewById<ImageButton>(R.id.btn_device_manage).setOnClickListener {
            startActivity(Intent(this@MainActivity, DeviceActivity::class.java))
        }
        findViewById<ImageButton>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }

        fragments.apply {
            add(HomeFragment())
            add(ModeFragment())
            add(MusicFragment())
            add(MicrophoneFragment2())
            add(TimingFragment())
        }

        findViewById<RadioGroup>(R.id.nav_view).apply {
            setOnCheckedChangeListener(this@MainActivity)
        }
    }

    /**
     * Results are moved to the main thread because a dialog is built from them; errors are only
     * printed.
     */
    override fun afterInit() {
        WelleviaApi.afdg()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                JLog.D(TAG, "[response]:$it")
                // Only a result of 555 shows the non-cancelable message dialog
                if(it.result != 555){
                    return@subscribe
                }
                // A null message falls back to fixed text, and setCancelable(false) leaves no way
                // to dismiss the dialog.
                AlertDialog.Builder(this)
                    .setMessage(it.message?: "不可用")
                    .setCancelable(false)
                    .create()
                    .show()
            }, { it.printStackTrace() })
        // Shows the home tab at startup; this is the first call, so currentFragment is not yet set
        // and the fragment is added.
        switchFragment(fragments[0], R.id.container_main_fragment)

        // If the check reports false, the same five permissions are requested with request code 3,
        // which any result handler must match.
        if( ! PermissionUtil.checkPermissions(this
                , listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION))) {
            PermissionUtil.requestPermissions(this, listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION), 3)
        }
    }

    /**
     * Keeps one fragment visible by hiding the previous one rather than removing it, so each tab
     * keeps its state between switches.
     */
    private fun switchFragment(targetFragment: JoshuaFragment?, containerLayoutId: Int) {
        // A null target just hides the current fragment, if one is set and added, and leaves
        // currentFragment pointing at it.
        if(targetFragment == null) {
            if (::currentFragment.isInitialized && currentFragment.isAdded) {
                val ft = supportFragmentManager.beginTransaction()
                ft.hide(currentFragment)
                ft.commit()
            }
            return
        }
        val ft = supportFragmentManager.beginTransaction()
        if (::currentFragment.isInitialized) {
            // Re-selecting the visible tab returns before commit, so the begun transaction has no
            // effect.
            if (currentFragment == targetFragment) {
                return
            }
            ft.hide(currentFragment)
            // A fragment that is already added is shown again; one opened for the first time is
            // added to the container.
            if (targetFragment.isAdded) {
                ft.show(targetFragment)
            } else {
                ft.add(containerLayoutId, targetFragment)
            }
        } else {
            ft.add(containerLayoutId, targetFragment)
        }
        // Recorded before commit so the next switch hides this fragment.
        currentFragment = targetFragment
        ft.commit()
    }

    /**
     * Each radio id selects a fixed index in fragments plus its title; ids not listed change
     * nothing.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when(checkedId) {
            R.id.radio_color_modulation -> {
                switchFragment(fragments[0], R.id.container_main_fragment)
                txt_title.setText(R.string.title_color)
            }
            R.id.radio_mode -> {
                switchFragment(fragments[1], R.id.container_main_fragment)
                txt_title.setText(R.string.title_mode)
            }
            R.id.radio_music -> {
                switchFragment(fragments[2], R.id.container_main_fragment)
                txt_title.setText(R.string.title_music)
            }
            R.id.radio_microphone -> {
                switchFragment(fragments[3], R.id.container_main_fragment)
                txt_title.setText(R.string.title_microphone)
            }
            R.id.radio_timing -> {
                switchFragment(fragments[4], R.id.container_main_fragment)
                txt_title.setText(R.string.title_timing)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is fetched with the application context and destroyed along with this
        // screen.
        BleManager.instance(applicationContext).destroy()
    }


    override fun onBackPressed() {
        // Example: a first press at 10000 ms is more than 1500 after 0, so it records 10000 and
        // shows the toast. A second press at 11000 ms is only 1000 later, so the app finishes
        // every activity in the task.
        if(SystemClock.elapsedRealtime() - lastPressBack > 1500) {
            lastPressBack = SystemClock.elapsedRealtime()
            JoshuaToast.toast(this, R.string.click_again_to_quit, Toast.LENGTH_SHORT).show()
        } else {
            finishAffinity()
        }
    }
}
