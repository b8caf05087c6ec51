/*
 * Shows the known lights as a vertical list and lets each row be renamed or switched on and off.
 * initData builds the BleManager and a DeviceAdapter over listDevices, and initView attaches that
 * adapter, so initData has to have run first. The host fills the rows through updateDevices. Row
 * clicks come back to onItemClick, which saves names to shared preferences and sends per-address
 * switch commands.
 */
package com.wellevia.rhythmlight.ui.device

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdLightSwitchSingle
import com.wellevia.rhythmlight.ui.EditDialog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.wellevia.rhythmlight.widget.OnItemClickListener

class DevicesFragment : JoshuaFragment(), OnItemClickListener<MsDevice> {

    private lateinit var bleManager: BleManager
    private lateinit var recycler_devices: RecyclerView
    lateinit var adapter: DeviceAdapter
    /**
     * The adapter's only backing list; updateDevices refills it in place rather than replacing it.
     */
    private val listDevices: MutableList<MsDevice> = mutableListOf()

    override fun onItemLongClick(view: View, position: Int, item: MsDevice?): Boolean {
        return super.onItemLongClick(view, position, item)
    }


    override fun afterInit() {
    }

    override fun getContentViewId() = R.layout.fragment_devices

    override fun initData() {
        bleManager = BleManager.instance(requireContext().applicationContext)
        adapter = DeviceAdapter(requireContext(), listDevices)
        adapter.setOnItemClickListener(this)
    }

    override fun initView(rootView: View) {
        recycler_devices = rootView.findViewById(R.id.recycler_devices)
        recycler_devices.adapter = adapter
        recycler_devices.layoutManager = LinearLayoutManager(recycler_devices.context, RecyclerView.VERTICAL,false)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the warning shows again each time the screen returns while
        // Bluetooth is off.
        if (!bleManager.isBluetoothEnable()) {
            JoshuaToast.toast(requireContext(), R.string.please_open_ble, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A null list clears every row. The list is refilled even before initData runs, so those rows
     * are already there when the adapter is built from it; only the refresh is skipped.
     */
    fun updateDevices(devices: List<MsDevice>?) {
        listDevices.clear()
        devices?.let {
            listDevices.addAll(devices)
        }
        if (!::adapter.isInitialized) {
            return
        }
        adapter.notifyDataSetChanged()

    }

    override fun onItemClick(view: View, position: Int, item: MsDevice?) {
        item?.run {
            when(view.id) {
                R.id.btn_rename -> { // rename
                    EditDialog(getString(R.string.device_name), getString(R.string.input_device_name),object :
                        EditDialog.OnEditCommitListener {
                        override fun onCommit(content: String) {
                            // Blank or whitespace-only input leaves both the stored and the shown
                            // name unchanged.
                            if (content.isBlank()) return
                            getSharedPreferences().run {
                                edit().run {
                                    // The key is per address, e.g. addr "A1" gives
                                    // "devicename_A1".
                                    putString("devicename_${item.addr}", content)
                                    apply()
                                }
                            }
                            this@run.name = content
                            adapter.notifyItemChanged(position, content)
                        }

                    }).show(parentFragmentManager, null)
                }
                R.id.btn_switch -> {
                    // The command carries the negated state, then the local flag is flipped to
                    // match and the row is redrawn with the new value as payload.
                    bleManager.broadcast(CmdLightSwitchSingle(!this.switch, this.addr))
                    this.switch = !this.switch
                    adapter.notifyItemChanged(position, this.switch)
                }
                else -> {
                }
            }
        }
    }
}
