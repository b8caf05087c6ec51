/*
 * Lists scanned devices and lets the user pick at most one as the target. updateDevices merges
 * each batch into mapDevices, keyed by address, and the adapter reads that map directly.
 * onItemClick toggles the pick and getTargetDevice reports it. initView attaches the adapter built
 * in initData, so initData must run first. Each resume shows a long toast while Bluetooth is off.
 */
package com.wellevia.rhythmlight.ui.timing

import android.view.View
import android.widget.Toast
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.ui.device.DeviceViewBean
import com.wellevia.rhythmlight.ui.device.MsDevice
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnItemClickListener

class DevicesFragment : JoshuaFragment(), OnItemClickListener<DeviceViewBean> {
    private lateinit var bleManager: BleManager
    private val mapDevices = ArrayMap<String, DeviceViewBean>()
    private lateinit var adapter: DeviceAdapter
    private lateinit var recycler_devices: RecyclerView

    override fun getContentViewId(): Int {
        return R.layout.fragment_devices
    }

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)
        adapter = DeviceAdapter(requireContext(), mapDevices)
        adapter.setOnItemClickListener(this)
    }

    override fun initView(root: View) {
        recycler_devices = root.findViewById(R.id.recycler_devices)
        recycler_devices.adapter = adapter
        recycler_devices.layoutManager = LinearLayoutManager(recycler_devices.context, RecyclerView.VERTICAL, false)
    }

    override fun afterInit() {

    }

    override fun onResume() {
        super.onResume()
        if (!bleManager.isBluetoothEnable) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 更新设备列表
     */
    fun updateDevices(devices: List<MsDevice>?) {
        devices?.let {
            // Only these writes take the map's lock; the adapter and onItemClick read or change
            // the map without it.
            synchronized(mapDevices) {
                for (device in it) {
                    if (mapDevices.containsKey(device.addr)) {
                        // A known address keeps its bean, name and pick state; only the new scan
                        // timestamp is copied onto the stored device.
                        mapDevices[device.addr]?.device?.let { scannedDevice ->
                            scannedDevice.scannedTimestamp = device.scannedTimestamp
                        }
                    } else {
                        // A new device takes the name saved under devicename_ plus its address.
                        // When none is saved the name is null, and the row shows the untitled
                        // text.
                        device.name = sharedPreferences.getString("devicename_${device.addr}", null)
                        mapDevices[device.addr] = DeviceViewBean(device)
                        // A refresh is posted through handler for each new device in the batch.
                        handler.post {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            // adapter is lateinit and is only set in initData, so a batch that arrives earlier
            // just fills the map.
            if (::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 设备列表项的点击事件
     */
    override fun onItemClick(view: View, position: Int, item: DeviceViewBean?) {
        item?.let {
            mapDevices.values.forEach {
                // Only the clicked address can end up picked, and only if it was not picked
                // before. For example, with A picked, clicking B sets B true and A false. Clicking
                // A while it is picked gives !true, so nothing stays picked.
                it.isPicked = item.device.addr == it.device.addr && !item.isPicked
            }
            // Every row is rebound, as the row picked before is unpicked too.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 获取选中的目标设备
     */
    fun getTargetDevice(): MsDevice? {
        // onItemClick leaves at most one bean picked, so the first match is the only one; null
        // means nothing is picked.
        for (deviceView in mapDevices.values) {
            if (deviceView.isPicked) {
                return deviceView.device
            }
        }

        return null
    }
}
