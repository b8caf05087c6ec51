/*
 * End-to-end tests of the device manager screen, built on AppTest's helpers: bluetooth, scan,
 * sent, advertised, prefs, api and waitFor. One test covers the whole flow: scanned devices are
 * listed, a device is renamed, one device and then all devices are switched, and the addresses are
 * reported after the screen is destroyed. The other tests check that scans keep arriving after a
 * pause with no stop, that they reach the list after recreation, and that with Bluetooth off the
 * screen shows a toast and sends nothing.
 */
package com.wellevia.rhythmlight.ui.device

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceTest : AppTest() {
    private val a = "AA:BB:CC:DD:EE:01"
    private val b = "AA:BB:CC:DD:EE:02"

    @Test
    fun devicesListedRenamedSwitchedAndReportedOnLeaving() {
        bluetooth(true)
        val controller = openDeviceManager()
        val activity = controller.get()
        // Address a is reported twice, but it is counted and listed only once.
        scan(a, b, a)
        frame()
        assertEquals("2 devices nearby", activity.findViewById<TextView>(R.id.txt_device_near_by).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recycler_devices)
        assertEquals(listOf(a, b), (0..1).map { list.row(it).text(R.id.txt_device_mac) })

        list.row(0).findViewById<View>(R.id.btn_rename).performClick()
        // A name of only spaces is shown as "Unnamed".
        commitEdit(activity, "   ")
        assertEquals("Unnamed", list.row(0).text(R.id.txt_device_name))
        list.row(0).findViewById<View>(R.id.btn_rename).performClick()
        commitEdit(activity, "Desk")
        assertEquals("Desk", list.row(0).text(R.id.txt_device_name))
        assertEquals("Desk", prefs.getString("devicename_$a", null))

        list.row(1).findViewById<View>(R.id.btn_switch).performClick()
        // Switching one device sends its six address bytes followed by 0x45, 0x09, 0x01.
        assertEquals(hex(b) + listOf(0x45, 0x09, 0x01), sent())
        activity.findViewById<View>(R.id.btn_all_on).performClick()
        idle()
        // The all-on button puts 0xFF where a device address would go. A second press turns the
        // lamps off with a last byte of 0x00.
        assertEquals(listOf(0xFF, 0x45, 0x09, 0x01), sent())
        activity.findViewById<View>(R.id.btn_all_on).performClick()
        idle()
        assertEquals(listOf(0xFF, 0x45, 0x09, 0x00), sent())

        controller.pause().stop().destroy()
        val uuid = prefs.getString("uuid", null)!!
        // Once the screen is destroyed, both addresses reach the api under the stored uuid,
        // written without colons. waitFor polls because this happens asynchronously.
        assertTrue(waitFor { api.macs(uuid).toSet() == setOf("AABBCCDDEE01", "AABBCCDDEE02") })
    }

    @Test
    fun scansGoOnAfterAPauseWithoutStop() {
        // A dialog-style screen on top pauses the manager but leaves it visible.
        bluetooth(true)
        val controller = openDeviceManager()
        scan(a)
        // Paused but never stopped, the screen must still accept the scan of b.
        controller.pause().resume()
        scan(b)
        frame()
        assertEquals("2 devices nearby", controller.get().findViewById<TextView>(R.id.txt_device_near_by).text.toString())
    }

    @Test
    fun scannedDevicesReachTheListShownAfterRecreation() {
        bluetooth(true)
        // The scan that follows the recreation must reach the new activity's list.
        val activity = openDeviceManager().recreate().get()
        frame()
        scan(a)
        frame()
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_devices).adapter!!.itemCount)
    }

    @Test
    fun bluetoothOffAsksToOpenItAndSendsNothing() {
        // Bluetooth is off: a toast asks for it, the all-on button advertises nothing and the
        // count stays at 0.
        bluetooth(false)
        val activity = openDeviceManager().get()
        assertEquals("Please turn on Bluetooth", toastText())
        activity.findViewById<View>(R.id.btn_all_on).performClick()
        idle()
        assertNull(advertised())
        assertEquals("0 devices nearby", activity.findViewById<TextView>(R.id.txt_device_near_by).text.toString())
    }
}
