/*
 * Shows a two-tab screen of nearby Bluetooth devices and saved groups, and lets the user switch
 * every light at once and create new groups. Scan results arrive as events in onScanned and are
 * added to mapDevices and listDevices. A timer task on its own thread drops devices that have not
 * been heard from recently. Both paths post a snapshot list to the adapter on the main thread, and
 * both guard the shared collections with the mapDevices lock. Groups are kept in
 * SharedPreferences, and addresses seen during the session are sent to WelleviaApi when the
 * activity is destroyed.
 */
package com.wellevia.rhythmlight.ui.device

import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.wellevia.rhythmlight.Config
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.api.WelleviaApi
import com.wellevia.rhythmlight.api.RequestMacAddrs
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdLightSwitch
import com.wellevia.rhythmlight.ui.EditDialog
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceActivity : JoshuaActivity(), View.OnClickListener, TabLayoutMediator.TabConfigurationStrategy {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var btn_all_on: ImageButton
    private lateinit var tab_device_manage: TabLayout
    private lateinit var txt_device_near_by: TextView
    private lateinit var pager_device_manage: ViewPager2
    private lateinit var tabMediator: TabLayoutMediator

    /**
     * Skips the first value the lightSwitch observer receives, so opening the screen neither
     * changes the icon nor broadcasts a command.
     */
    private var isFirstEnter = true
    private var timer: Timer? = null
    /**
     * Keyed by the address as scanned, with its colons, so each device has one entry; it is also
     * the lock object for listDevices.
     */
    private val mapDevices: ArrayMap<String?, MsDevice> = ArrayMap()
    /**
     * Holds the same devices as mapDevices, in the order handed to the adapter.
     */
    private val listDevices: MutableList<MsDevice> = mutableListOf()
    /**
     * Every address seen this session with colons removed, e.g. "AA:BB" becomes "AABB"; a null
     * address adds a null entry, which onDestroy filters out.
     */
    private val deviceScanned = mutableSetOf<String?>()

    private lateinit var bleManager: BleManager
    lateinit var adapter: DeviceManageAdapter
    /**
     * Network ids of created groups, kept as strings and saved under the "groups" key.
     */
    private lateinit var groupSet: MutableSet<String>

    override fun getContentViewId(): Int = R.layout.activity_device_manager

    override fun initView() {
        //状态栏色调
        setStatusBarColor(R.color.black)

        findViewById<TextView>(R.id.txt_title).setText(R.string.device_manager)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }
        btn_all_on = findViewById(R.id.btn_all_on)
        btn_all_on.setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_add).setOnClickListener(this)

        tab_device_manage = findViewById(R.id.tab_device_manage)
        txt_device_near_by = findViewById(R.id.txt_device_near_by)
        pager_device_manage = findViewById(R.id.pager_device_manage)
        pager_device_manage.adapter = adapter
        tabMediator = TabLayoutMediator(tab_device_manage, pager_device_manage, this)
        tabMediator.attach()

        // Every later lightSwitch value, whether from the button or elsewhere, updates the icon
        // and broadcasts the on/off command to all devices.
        viewModel.lightSwitch.observe(this, Observer<Boolean> {
            if (isFirstEnter) {
                isFirstEnter = false
                return@Observer
            }
            btn_all_on.setImageResource(if (it) R.drawable.ic_light_on else R.drawable.ic_light_off)
            bleManager.broadcast(CmdLightSwitch(it))
        })
        viewModel.deviceCount.observe(this, Observer<Int> {
            txt_device_near_by.text = getString(R.string.device_count_near_by, it)
        })
    }

    override fun onResume() {
        super.onResume()
        // When Bluetooth is off, only the toast is shown; neither the scan nor the timeout timer
        // starts.
        if (bleManager.isBluetoothEnable()) {
            bleManager.scanDevice()

            // Cancels any earlier timer so repeated onResume calls never leave two check tasks
            // running.
            timer?.cancel()
            // The timer thread runs ScannedDeviceTask 3 s after start and then every 5 s.
            timer = Timer("Scan")
            //扫描设备超时
            timer?.schedule(ScannedDeviceTask(), 3000L, 5000L)
        } else {
            JoshuaToast.toast(this, R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer and the scan that onResume started, so no timeout checks run while the
        // screen is paused.
        timer?.cancel()

        bleManager.stopScan()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_all_on -> {
                // A null value counts as off, so the first tap posts true.
                viewModel.lightSwitch.postValue(viewModel.lightSwitch.value != true)
            }
            R.id.btn_add -> {
                val title = getString(R.string.create_group)
                val hint = getString(R.string.input_group_name)
                val listener = object : EditDialog.OnEditCommitListener {
                    override fun onCommit(content: String) {
                        // Blank names and names already in groupSet are ignored without any
                        // message to the user.
                        if (content.isBlank()) return
                        if (groupSet.contains(content)) return

                        // Draws ids from 0 until NETWORK_ID_MAX and redraws whenever it gets the
                        // default network id or an id already in groupSet, so the loop only ends
                        // once it finds a free id.
                        val random = Random(SystemClock.elapsedRealtimeNanos())
                        var network: Int
                        while (true) {
                            network = random.nextInt(Config.NETWORK_ID_MAX)
                            if (network == Config.DEFAULT_NETWORK_ID
                                    || network.toString() in groupSet) continue
                            break
                        }
                        // The id set and the group record are committed in two separate edits. The
                        // record is stored under "group_<id>" as MsGroup's string form, e.g. id 42
                        // gives key "group_42". Afterwards the adapter reloads its groups.
                        groupSet.add(network.toString())
                        val editor = sharedPreferences.edit()
                        editor.putStringSet("groups", groupSet)
                        editor.commit()
                        val groupEditor = sharedPreferences.edit()
                        groupEditor.putString("group_$network", MsGroup(content, network).toString())
                        groupEditor.commit()
                        adapter.updateGroups()
                    }

                }
                EditDialog(title, hint, listener)
                        .show(supportFragmentManager, null)
            }
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        JLog.D(TAG, "onConfigureTab->[position]: $position")
        // Only positions 0 and 1 get titles; any other tab is left without text.
        when (position) {
            0 -> {
                tab.setText(R.string.device_near_by)
            }
            1 -> {
                tab.setText(R.string.group_devices)
            }
        }
    }

    /**
     * Sticky, so a device posted before this activity registered is still delivered; it runs on
     * the main thread.
     */
    @Subscribe(priority = 100, sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onScanned(device: MsDevice) {
        deviceScanned.add(device.addr?.replace(":", ""))

        // The scan timer thread reads and rewrites mapDevices and listDevices too, so both are
        // only touched under this lock.
        synchronized(mapDevices) {
            // A known address only has its timestamp refreshed, which keeps it alive for the
            // timeout check; the count and the adapter change only for new devices.
            if (mapDevices.containsKey(device.addr)) {
                mapDevices[device.addr]?.scannedTimestamp = device.scannedTimestamp
            } else {
                mapDevices[device.addr] = device

                listDevices.add(device)
                val count = listDevices.size
                viewModel.deviceCount.postValue(count)
                // An empty list is passed to the adapter as null; otherwise a copy, as later scans change
                // listDevices before the post runs.
                val list = if (count > 0) listDevices.subList(0, count).toList() else null
                handler.post {
                    adapter.updateDevices(list)
                }
            }
        }
    }

    /**
     * Runs on the Timer thread, not the main thread, so it touches views only through
     * handler.post.
     */
    inner class ScannedDeviceTask : TimerTask() {
        override fun run() {
            val time = SystemClock.elapsedRealtime()
            synchronized(mapDevices) {
                val listTimeout = mutableListOf<MsDevice>()
                for (device in mapDevices.values) {
                    // A device is dropped when the current elapsedRealtime minus its last scan
                    // time exceeds SCAN_DEVICE_TIME_LIMIT. For example, with a limit of 10000 ms,
                    // a device last seen at 5000 ms is removed by a check at 15001 ms.
                    if (time - device.scannedTimestamp > Config.SCAN_DEVICE_TIME_LIMIT) {
                        listTimeout.add(device)
                    }
                }
                mapDevices.values.removeAll(listTimeout)

                // listDevices is rebuilt from the map, so after each check its order follows the
                // map's values rather than the order in which devices were found.
                listDevices.clear()
                listDevices.addAll(mapDevices.values)

                val count = listDevices.size
                viewModel.deviceCount.postValue(count)
                // Follows the same rule as onScanned: an empty list is passed as null, and
                // otherwise a copy is taken before posting.
                val list: MutableList<MsDevice>? = if (count > 0) listDevices.subList(0, count).toMutableList() else null
                handler.post {
                    adapter.updateDevices(list)
                }
            }
        }
    }

    /**
     * initView reads adapter, viewModel and bleManager, so this method has to run before it.
     */
    override fun initData() {
        // copied, since the set returned by SharedPreferences must not be modified
        groupSet = sharedPreferences.getStringSet("groups", null)?.toMutableSet() ?: mutableSetOf()

        bleManager = BleManager.instance(applicationContext)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        adapter = DeviceManageAdapter(sharedPreferences, this)
    }

    /**
     * Sends the collected addresses together with the stored "uuid", or an empty string when none
     * is stored. The set is cleared only after a response arrives; errors are only printed.
     */
    override fun onDestroy() {
        deviceScanned?.run {
            WelleviaApi.dsgh(RequestMacAddrs(sharedPreferences.getString("uuid", null)
                    ?: "").apply {
                deviceList.addAll(deviceScanned.filterNotNull())
            }).observeOn(Schedulers.newThread())
                    .subscribe({ response ->
                        JLog.D(TAG, "[response]: $response")
                        deviceScanned.clear()
                    }) { throwable -> throwable.printStackTrace() }
        }
        super.onDestroy()
    }

    override fun afterInit() {

    }
}
