/*
 * Keeps at most one advertisement and one LE scan going. broadcast and scanDevice each stop their
 * previous run through the saved callback, which is also the handle the platform's stop calls
 * need. Both return without doing anything when there is no adapter or it is off. A timed
 * broadcast ends through a post on the main looper, and destroy stops both.
 */
package com.wellevia.rhythmlight.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.wellevia.rhythmlight.bluetooth.command.AdvertiseDataPackage
import com.wellevia.rhythmlight.ui.device.MsDevice
import com.wellevia.rhythmlight.util.JLog
import org.greenrobot.eventbus.EventBus

/**
 * Sends commands to the lamps as BLE advertisements and finds nearby lamps with an LE scan. One
 * instance per process.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class BleManager private constructor(private val context: Context) {

    companion object {
        private val TAG = BleManager::class.java.simpleName
        @Volatile
        private var instance: BleManager? = null

        /**
         * Double-checked locking on the volatile field. The application context is kept, so the
         * singleton holds no activity.
         */
        fun instance(context: Context): BleManager = instance ?: synchronized(this) {
            instance ?: BleManager(context.applicationContext).also { instance = it }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var advertiseCallback: AdvertiseCallback? = null
    private var scanCallback: ScanCallback? = null

    /**
     * Looked up on every use, so it follows the current system service; null when the device has
     * no Bluetooth.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun isBluetoothEnable(): Boolean = adapter?.isEnabled == true

    val isBluetoothEnable: Boolean
        /**
         * The JvmName stops this getter from clashing with isBluetoothEnable() on the JVM, where
         * both would have the same name and signature.
         */
        @JvmName("bluetoothEnable") get() = isBluetoothEnable()

    /**
     * Advertises the command in place of the one before; with seconds > 0 the advertisement stops
     * after that time.
     */
    fun broadcast(cmd: AdvertiseDataPackage, seconds: Int = 0) {
        val advertiser = adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser ?: return
        stopBroadcast()
        val callback = object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                JLog.E(TAG, "[advertise failed]: $errorCode")
            }

            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                JLog.D(TAG, "[advertising]: ${cmd.javaClass.simpleName}")
            }
        }
        advertiseCallback = callback
        advertiser.startAdvertising(cmd.settings, cmd.genAdvertise(), callback)
        if (seconds > 0) {
            // The identity check stops only this call's advertisement: after broadcast(a, 3) and
            // then broadcast(b) a second later, the post at 3 s finds b's callback and leaves it
            // running.
            handler.postDelayed({ if (advertiseCallback === callback) stopBroadcast() }, seconds * 1000L)
        }
    }

    private fun stopBroadcast() {
        // stopAdvertising must get the same callback that started the advertisement, which is why
        // it is kept.
        advertiseCallback?.let { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        advertiseCallback = null
    }

    /**
     * Each device found is posted on EventBus as an MsDevice, to the screens registered while it scans.
     */
    fun scanDevice() {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        stopScan()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every result is posted with no filtering, so the same address can arrive many
                // times and receivers must handle repeats.
                EventBus.getDefault().post(MsDevice(result.device.address))
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                // Batched results go through the single-result path, one event each.
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                JLog.E(TAG, "[scan failed]: $errorCode")
            }
        }
        scanCallback = callback
        scanner.startScan(callback)
    }

    fun stopScan() {
        scanCallback?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    fun destroy() {
        stopScan()
        stopBroadcast()
    }
}
