/*
 * Lets the user pick nearby BLE devices to add to a group that is stored as JSON in shared
 * preferences. The group's current member addresses go into groupedAddrs. Sticky EventBus scan
 * events then fill mapDevices with the other devices, and the adapter shows that map directly. A
 * repeating timer drops devices that have not been seen recently, and the select-all LiveData sets
 * every listed item's pick flag. Pressing done sends a set-group command for each picked device on
 * a background thread, two seconds apart, posts a BindGroupEvent for each, then finishes;
 * mapDevices is shared by the main and timer threads, so it is locked around each access.
 */
package com.wellevia.rhythmlight.ui.device

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wellevia.rhythmlight.Config
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdSetGroup
import com.wellevia.rhythmlight.widget.ForceProgressDialog
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnItemClickListener
import com.google.gson.Gson

import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddDeviceActivity : JoshuaActivity(), View.OnClickListener, OnItemClickListener<DeviceViewBean> {

    companion object {
        /**
         * Only builds the intent; the caller must start it. The groupId extra is the key suffix
         * initData uses to load the group.
         */
        fun startAction(context: Context, groupId: String): Intent {
            val intent = Intent(context, AddDeviceActivity::class.java)
            intent.putExtra("groupId", groupId)
            return intent
        }
    }

    /**
     * Keyed by device address, so each device appears at most once. The adapter holds this same
     * map instance, so changes here show after a notify.
     */
    private val mapDevices = ArrayMap<String, DeviceViewBean>()

    private lateinit var bleManager: BleManager
    private lateinit var adapter: DeviceAddAdapter
    private lateinit var group: MsGroup
    private lateinit var viewModel: DeviceAddViewModel

    private var timer: Timer? = null
    /**
     * Synchronized because the sender thread adds to it while scan events read it on the main
     * thread.
     */
    private val groupedAddrs: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    private lateinit var recycler_scan_devices: RecyclerView
    private lateinit var check_all_pick: ImageButton

    override fun getContentViewId(): Int {
        return R.layout.activity_add_device
    }

    override fun initData() {
        // The group is stored as JSON under "group_" followed by the id passed to startAction.
        val json = sharedPreferences.getString(
            "group_" + intent.getStringExtra("groupId"),
            null
        )
        group = Gson().fromJson(json, MsGroup::class.java)

        // Current members are recorded so that onScanned never lists them as candidates.
        val devices = group.devices
        if (null != devices) {
            for (device: MsDevice in devices) {
                groupedAddrs.add(device.addr)
            }
        }

        viewModel = ViewModelProvider(this).get(DeviceAddViewModel::class.java)

        bleManager = BleManager.instance(applicationContext)
        adapter = DeviceAddAdapter(
            this,
            mapDevices
        ).apply { setOnItemClickListener(this@AddDeviceActivity) }
    }

    override fun initView() {
        setStatusBarColor(R.color.black)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.btn_done).setOnClickListener(this)
        check_all_pick = findViewById(R.id.check_all_pick)
        findViewById<ViewGroup>(R.id.container_check_all).setOnClickListener {
            // Uses postValue, so the observer below applies the toggle on the main thread.
            viewModel.isAllPick.postValue(!viewModel.isAllPick.value!!)
        }

        recycler_scan_devices = findViewById<RecyclerView>(R.id.recycler_scan_devices).apply {
            adapter = this@AddDeviceActivity.adapter
            layoutManager = LinearLayoutManager(
                this@AddDeviceActivity, RecyclerView.VERTICAL, false
            )
        }

        // Each change overwrites every listed device's pick flag, including picks made one by one.
        viewModel.isAllPick.observe(this) {
            check_all_pick.setImageResource(if (it) R.drawable.ic_pick_checked else R.drawable.ic_pick_empty)

            synchronized(mapDevices) {
                for (device: DeviceViewBean in mapDevices.values)
                    device.isPicked = it
            }

            adapter.notifyDataSetChanged()
        }
    }

    override fun afterInit() {

    }

    override fun onResume() {
        super.onResume()
        // With Bluetooth off, no scan or timer is started for this resume.
        if (!bleManager.isBluetoothEnable) {
            JoshuaToast.toast(
                this,
                R.string.please_open_ble,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        bleManager.scanDevice()
        // A cancelled Timer cannot take new tasks, so a fresh one is made on each resume.
        timer?.cancel()
        timer = Timer("Scan")
        // The first sweep runs after 3 s, then every 5 s.
        timer!!.schedule(ScannedDeviceTask(), 3000, 5000)
    }

    override fun onPause() {
        super.onPause()
        // Stops the sweeps and the scan while in the background; onResume restarts both.
        timer?.cancel()
        bleManager.stopScan()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_done -> {
                val devices = ArrayList<MsDevice>()
                synchronized(mapDevices) {
                    for (device: DeviceViewBean in mapDevices.values) {
                        if (device.isPicked) devices.add(device.device)
                    }
                }

                // With nothing picked, the screen closes without sending anything.
                if (devices.isEmpty()) {
                    onBackPressed()
                    return
                }

                // Runs off the main thread because the sender sleeps between devices.
                Thread(SetGroupRunner(devices)).start()
            }
        }
    }

    // Devices already in the group are skipped; known devices only refresh their scan time.
    @Subscribe(
        threadMode = ThreadMode.MAIN,
        priority = 100,
        sticky = true
    )
    internal fun onScanned(device: MsDevice) {
        if (groupedAddrs.contains(device.addr)) return

        synchronized(mapDevices) {
            if (mapDevices.containsKey(device.addr)) {
                // A known device only gets its timestamp refreshed, so its pick state is kept.
                mapDevices[device.addr]?.device?.scannedTimestamp = device.scannedTimestamp
            } else {
                // A new device takes its saved name from "devicename_" plus its address, and its
                // pick flag from the current select-all value.
                device.name = sharedPreferences.getString(
                    "devicename_" + device.addr, null
                )
                mapDevices[device.addr] = DeviceViewBean(
                    device, viewModel.isAllPick.value!!
                )
                handler.post {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // Removes devices that have not been scanned within the configured time limit.
    inner class ScannedDeviceTask : TimerTask() {
        override fun run() {
            val time = SystemClock.elapsedRealtime()

            synchronized(mapDevices) {
                val removed = ArrayList<String>()
                for ((key, device: DeviceViewBean) in mapDevices) {
                    // For example, if the limit were 10000 ms, a device last seen at 20000 would
                    // be dropped by a sweep at 30001.
                    if ((time - device.device.scannedTimestamp) > Config.SCAN_DEVICE_TIME_LIMIT)
                        removed.add(key)
                }

                // Keys are collected first and removed after the loop, so the map is not changed
                // while it is being iterated.
                mapDevices.removeAll(removed)
                // Posted because this runs on the timer thread, and adapter updates must run on
                // the main thread.
                handler.post {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private inner class SetGroupRunner(val list: List<MsDevice>) : Runnable {
        override fun run() {

            val dialog = ForceProgressDialog(getString(R.string.doing_setting))

            handler.post {
                dialog.show(supportFragmentManager, "Setting")
            }

            for (device: MsDevice in list) {
                // Each command is sent on the main thread, while this thread waits 2 s before
                // handling the next device.
                handler.post {
                    bleManager.broadcast(
                        CmdSetGroup(
                            device.addr, group.networkId
                        ), 2
                    )
                }
                SystemClock.sleep(2000)

                // Added after sending so that later scan events for this device are ignored.
                groupedAddrs.add(device.addr)
                EventBus.getDefault().post(BindGroupEvent(group.groupId, device))
            }

            // The dialog is closed and the activity finished only after all picked devices have
            // been processed.
            handler.post {
                dialog.dismiss()
                finish()
            }
        }

    }

    override fun onItemClick(
        view: View,
        position: Int,
        item: DeviceViewBean?
    ) {
        if (null != item) {
            item.isPicked = !item.isPicked
            // Passes the new flag as a payload so the adapter can rebind just this row.
            adapter.notifyItemChanged(position, item.isPicked)
        }
    }

    override fun onItemLongClick(
        view: View,
        position: Int,
        item: DeviceViewBean?
    ): Boolean {
        return super.onItemLongClick(view, position, item)
    }
}
