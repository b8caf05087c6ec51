package com.wellevia.rhythmlight.ui.timing

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.wellevia.rhythmlight.Config
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.api.WelleviaApi
import com.wellevia.rhythmlight.api.RequestMacAddrs
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.ui.device.DeviceViewModel
import com.wellevia.rhythmlight.ui.device.MsDevice
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaToast
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.lifecycle.Observer

/**
 * 选择设备页面。通过tab来切换附近设备和分组
 */
class SelectTargetActivity : JoshuaActivity(),View.OnClickListener,TabLayoutMediator.TabConfigurationStrategy{
    private var isFirstEnter=true
    private lateinit var bleManager: BleManager
    private lateinit var tab_device_manage: TabLayout
    private lateinit var pager_device_manage: ViewPager2
    private lateinit var tabMediator: TabLayoutMediator
    private lateinit var txt_device_near_by:TextView
    private lateinit var adapter: TargetManageAdapter
    private lateinit var viewModel: DeviceViewModel
    private val mapDevices= ArrayMap<String, MsDevice>()
    private val listDevices=ArrayList<MsDevice>()
    private var timer: Timer? =null
    private lateinit var btn_done:TextView
    private lateinit var groupSet:MutableSet<String>
    private val deviceScanned= mutableSetOf<String>()
    /**
     * 初始化页面
     */
    override fun initView() {
        setStatusBarColor(R.color.black)
        findViewById<TextView>(R.id.txt_title).setText(R.string.device_manager)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }
        btn_done=findViewById(R.id.btn_done)
        btn_done.setOnClickListener(this)
        tab_device_manage=findViewById(R.id.tab_device_manage)
        txt_device_near_by=findViewById(R.id.txt_device_near_by)
        pager_device_manage=findViewById(R.id.pager_device_manage)
        // adapter and viewModel are created in initData, which must have run before this.
        pager_device_manage.adapter=adapter
        tabMediator= TabLayoutMediator(tab_device_manage,pager_device_manage,this)
        tabMediator.attach()
        viewModel.deviceCount.observe(this, Observer {
            txt_device_near_by.text=getString(R.string.device_count_near_by,it)
        })
    }

    override fun initData() {
        // A missing "groups" preference gives an empty set.
        groupSet= sharedPreferences.getStringSet("groups",null)?: mutableSetOf()
        bleManager=BleManager.instance(applicationContext)
        viewModel= ViewModelProvider(this).get(DeviceViewModel::class.java)
        adapter= TargetManageAdapter(sharedPreferences,this)
    }

    override fun afterInit() {
    }

    override fun onResume() {
        super.onResume()
        if(!bleManager.isBluetoothEnable()){
            JoshuaToast.toast(this,R.string.please_open_ble,Toast.LENGTH_LONG).show()
            // With Bluetooth off, neither the scan nor the timer is started.
            return
        }

        bleManager.scanDevice()
        // onResume runs again after onPause cancelled the timer. A cancelled Timer cannot be
        // rescheduled, so a new one is built each time.
        timer?.cancel()
        timer= Timer("Scan").also {
            // First sweep runs 3 s after resume, then every 5 s. Each sweep drops devices not heard
            // within Config.SCAN_DEVICE_TIME_LIMIT.
            it.schedule(ScannedDeviceTask(),3000,5000)
        }
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
        bleManager.stopScan()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_done->{
                // Page 0 is DevicesFragment and page 1 is DevicesGroupFragment, matching the
                // adapter's list order. With nothing selected, the page stays open and no result
                // is set.
                when(pager_device_manage.currentItem){
                    0->{
                        val currentFragment=adapter.getCurrentFragment(pager_device_manage.currentItem)
                        (currentFragment as DevicesFragment)
                        val targetDevice=currentFragment.getTargetDevice()
                        targetDevice?.let {
                            val intent=Intent()
                            intent.putExtra("target",TimingTarget(it))
                            setResult(RESULT_OK,intent)
                            finish()
                        }
                    }
                    1->{
                        val currentFragment=adapter.getCurrentFragment(pager_device_manage.currentItem)
                        (currentFragment as DevicesGroupFragment)
                        val targetGroup=currentFragment.getTargetGroup()
                        targetGroup?: return
                        val intent=Intent()
                        intent.putExtra("target",TimingTarget(targetGroup))
                        setResult(RESULT_OK,intent)
                        finish()
                    }
                }
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_select_target
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        JLog.D(TAG,"onConfigureTab->[position]: $position")
        when(position){
            0->{
                tab.setText(R.string.device_near_by)
            }
            1->{
                tab.setText(R.string.group_list)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true,priority = 100)
    internal fun onScanned(device:MsDevice){
        // Addresses are stored without colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        // The set keeps repeated scans of one device as a single entry.
        deviceScanned.add(device.addr.replace(":",""))
        // The timer thread also reads and rewrites mapDevices and listDevices, so both sides
        // hold this lock.
        synchronized(mapDevices){
            if(mapDevices.containsKey(device.addr)){
                // A device already known only refreshes its timestamp. The list and count stay as
                // they are, so no adapter update is posted.
                mapDevices.get(device.addr)?.scannedTimestamp=device.scannedTimestamp
            }
            else{
                mapDevices.put(device.addr,device)
                listDevices.add(device)
                val count=listDevices.size
                viewModel.deviceCount.postValue(count)
                // When the list is empty, null is passed, and the adapter clears the device page.
                val list=if(count>0)listDevices.subList(0,count).toList() else null
                handler.post {
                    adapter.updateDevices(list)
                }
            }
        }
    }
    inner class ScannedDeviceTask:TimerTask(){
        override fun run() {
            val currentTimestamp=SystemClock.elapsedRealtime()
            synchronized(mapDevices){
                val listRemove= ArrayList<MsDevice>()
                mapDevices.forEach { p ->
                    val device=p.value
                    // scannedTimestamp must come from SystemClock.elapsedRealtime(), or this age
                    // check is meaningless.
                    if((currentTimestamp-device.scannedTimestamp)>Config.SCAN_DEVICE_TIME_LIMIT){
                        listRemove.add(device)
                    }
                }
                // removeAll on the map takes keys, which are the device addresses
                mapDevices.removeAll(listRemove.map { it.addr })
                // The list is rebuilt from the surviving map values. Its order follows the map,
                // not scan arrival.
                listDevices.clear()
                listDevices.addAll(mapDevices.values)
                val count=listDevices.size
                // postValue, because this runs on the timer thread.
                viewModel.deviceCount.postValue(count)
                val list=if(count>0)listDevices.subList(0,count).toList() else null
                handler.post {
                    adapter.updateDevices(list)
                }
            }
        }
    }

    override fun onDestroy() {
        deviceScanned?.let {
            // When no uuid is stored, the request is still sent.
            val uuid=sharedPreferences.getString("uuid",null)?:""
            val request=RequestMacAddrs(uuid)
            request.deviceList.addAll(deviceScanned)
            // Reports every address seen while this page was open. The set is cleared only after a
            // successful response.
            WelleviaApi.dsgh(request).observeOn(Schedulers.newThread())
                .subscribe({
                    JLog.D(TAG,"[response]: $it")
                    deviceScanned.clear()
                },{
                    it.printStackTrace()
                })
        }
        super.onDestroy()
    }
}
