package com.wellevia.rhythmlight

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.wellevia.rhythmlight.standin.ApiStandIn
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The hosts of every test: the API stand-in (started before the Application, which reads its
 * address), Robolectric's Bluetooth adapter, LE advertiser and LE scanner.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val api: ApiStandIn by lazy {
            ApiStandIn.start(0).also { System.setProperty("rhythmlight.api", "http://127.0.0.1:${it.port()}") }
        }

        @JvmStatic
        @BeforeClass
        fun startApi() {
            api.port()
        }
    }

    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /** The app's settings file, as its screens read and write it. */
    val prefs: SharedPreferences get() = RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun bluetooth(on: Boolean) {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        shadowOf(adapter).setEnabled(on)
    }

    /** The last advertisement's manufacturer data: the 9 header bytes after the id, then the payload. */
    fun advertised(): ByteArray? = adapter.bluetoothLeAdvertiser?.let { advertiser ->
        shadowOf(advertiser).lastAdvertisingData?.manufacturerSpecificData?.let { if (it.size() > 0) it.valueAt(0) else null }
    }

    /** The payload of the last command sent to the lamps. */
    fun sent(): List<Int>? = advertised()?.let { data -> data.copyOfRange(9, data.size).map { it.toInt() and 0xFF } }

    fun scan(vararg addresses: String) {
        for (address in addresses) {
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), null, -50, 0L))
            }
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
