/*
 * Tests of the groups tab in the device manager, with every advertised payload recorded by
 * RecordingAdvertiser. The first test creates, renames, switches, expands, edits and deletes
 * groups, checking after each reopening that the changes persisted through prefs. The second test
 * picks two scanned lamps in AddDeviceActivity for an older group. It then checks the set-group
 * payloads, their timing and the dismissed progress dialog, and that a second scan leaves out the
 * lamps already in the group. stored reads groups back with Gson from the "groups" id set and the
 * "group_<id>" strings.
 */
package com.wellevia.rhythmlight.ui.device

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config as RoboConfig

/**
 * Swaps in the recording shadow so every payload can be inspected, not only the last one.
 */
@RoboConfig(shadows = [RecordingAdvertiser::class])
class GroupTest : AppTest() {
    private val a = "AA:BB:CC:DD:EE:01"
    private val b = "AA:BB:CC:DD:EE:02"

    @Before
    fun start() {
        // The recorded list lives in a companion object and outlives the previous test, so it is
        // cleared first.
        RecordingAdvertiser.payloads.clear()
        bluetooth(true)
    }

    /** The stored group of that name, as the app reads it back. */
    private fun stored(name: String) = prefs.getStringSet("groups", emptySet())!!
        .mapNotNull { prefs.getString("group_$it", null) }.map { Gson().fromJson(it, MsGroup::class.java) }.single { it.name == name }

    /** Opens the device manager on its groups tab; returns the activity's controller and the group list. */
    private fun openGroups() = openDeviceManager().let { c ->
        c.get().findViewById<TabLayout>(R.id.tab_device_manage).getTabAt(1)!!.select()
        // Drawn once more so the group list of the newly selected tab has laid-out rows.
        frame()
        c to c.get().findViewById<RecyclerView>(R.id.recycler_groups)
    }

    /**
     * Reads the name of every row, so every row must already be laid out.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.row(it).text(R.id.txt_group_name) }

    private fun createGroups(vararg names: String) = openGroups().also { (c, _) ->
        for (name in names) {
            c.get().findViewById<View>(R.id.btn_add).performClick()
            commitEdit(c.get(), name)
            Thread.sleep(5) // created in distinct milliseconds
        }
    }

    /**
     * Reads the addresses listed in an expanded group row.
     */
    private fun macs(row: View) = row.findViewById<ViewGroup>(R.id.container_group_devices).let { box ->
        (0 until box.childCount).map { box.getChildAt(it).text(R.id.txt_device_mac) }
    }

    @Test
    fun groupsCreatedRenamedSwitchedExpandedEditedAndDeleted() {
        // The blank name creates no group. Only Kitchen and Hall are listed, with the later one
        // first.
        var (c, list) = createGroups("  ", "Hall", "Kitchen")
        assertEquals(listOf("Kitchen", "Hall"), names(list))
        list.row(1).findViewById<View>(R.id.btn_rename).performClick()
        commitEdit(c.get(), "Lounge")
        list.row(0).findViewById<View>(R.id.btn_switch).performClick() // an empty group ignores it
        // No broadcast switch header (0xFF, 0x45, 0x09) was advertised.
        assertTrue(RecordingAdvertiser.snapshot().none { it.take(3) == listOf(0xFF, 0x45, 0x09) })
        c.pause().stop().destroy()

        // Lounge gets two lamps (as AddDeviceActivity stores them), then the screen is opened again.
        val lounge = stored("Lounge").apply { devices = mutableListOf(MsDevice(a), MsDevice(b)) }
        // Written in the form stored() reads back; commit() makes the write complete before the
        // screen reads it.
        prefs.edit().putString("group_${lounge.groupId}", lounge.toString()).commit()
        openGroups().let { c = it.first; list = it.second }
        // Lounge keeps its place after Kitchen, so renaming does not reorder the list.
        assertEquals(listOf("Kitchen", "Lounge"), names(list))

        list.row(1).findViewById<View>(R.id.btn_switch).performClick()
        assertEquals(listOf(0xFF, 0x45, 0x09, 0x01), sent())
        val id = lounge.groupId
        // The manufacturer id takes bits 16 to 23 of the group id as its low byte and keeps bits 8
        // to 15 as its high byte. For example, id 0x123456 gives 0x12 | 0x3400 = 0x3412.
        assertEquals((id shr 16 and 0xFF) or (id and 0xFF00), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData.keyAt(0))
        // The first payload byte after the header is the id's low byte; for 0x123456 that is 0x56.
        assertEquals(id and 0xFF, advertised()!![0].toInt() and 0xFF)

        // Tapping the info area expands the row to show its devices.
        list.row(1).findViewById<View>(R.id.container_group_info).performClick()
        frame()
        assertEquals(listOf(a, b), macs(list.row(1)))
        list.row(1).findViewById<ViewGroup>(R.id.container_group_devices).getChildAt(0)
            .findViewById<View>(R.id.btn_group_device_delete).performClick()
        // After the first device is removed, only b is left in the expanded row.
        frame()
        assertEquals(listOf(b), macs(list.row(1)))

        list.row(0).findViewById<View>(R.id.btn_delete).performClick()
        idle()
        // Deleting asks for confirmation in a dialog fragment tagged "ConfirmDeleteGroup".
        val confirm = c.get().supportFragmentManager.findFragmentByTag("ConfirmDeleteGroup") as DialogFragment
        assertEquals("Delete group \"Kitchen\"?", confirm.dialog!!.findViewById<TextView>(R.id.txt_dialog_message).text.toString())
        confirm.dialog!!.findViewById<View>(R.id.btn_positive).performClick()
        frame()
        assertEquals(listOf("Lounge"), names(list))
        c.pause().stop().destroy()

        // The reopened screen shows that both the deleted group and the removed device persisted.
        list = openGroups().second
        assertEquals(listOf("Lounge"), names(list))
        assertEquals(listOf(b), macs(list.row(0)))
    }

    @Test
    fun pickedDevicesAreSetIntoAnOlderGroupTwoSecondsApart() {
        val (c, list) = createGroups("Hall", "Kitchen")
        val hall = stored("Hall")
        list.row(1).findViewById<View>(R.id.btn_add_device).performClick()
        // The group screen is stopped as AddDeviceActivity comes on top of it, and it is restarted
        // later in the test.
        c.pause().stop()
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup()
        frame()
        scan(a, b)
        frame()
        val scanned = add.get().findViewById<RecyclerView>(R.id.recycler_scan_devices)
        assertEquals(2, scanned.adapter!!.itemCount)
        // Both scanned lamps are picked before pressing done.
        scanned.row(0).performClick()
        scanned.row(1).performClick()
        val before = SystemClock.uptimeMillis()
        add.get().findViewById<View>(R.id.btn_done).performClick()
        assertTrue(waitFor { add.get().isFinishing })

        // The group id split into three bytes, from high to low.
        val net = listOf(hall.groupId shr 16 and 0xFF, hall.groupId shr 8 and 0xFF, hall.groupId and 0xFF)
        // Set-group payloads are identified by 0x45, 0x4E in bytes 6 and 7, right after the six
        // address bytes.
        val setGroup = RecordingAdvertiser.snapshot().filter { it.drop(6).take(2) == listOf(0x45, 0x4E) }
        // Each lamp gets exactly one payload: its address, then 0x45, 0x4E, 0x02, then the three
        // id bytes.
        assertEquals(setOf(hex(a), hex(b)).map { it + listOf(0x45, 0x4E, 0x02) + net }.toSet(), setGroup.toSet())
        assertEquals(2, setGroup.size)
        // At least 4000 ms of uptime pass between pressing done and the activity finishing.
        assertTrue(SystemClock.uptimeMillis() - before >= 4000)
        val progress = ShadowDialog.getLatestDialog()
        assertEquals("Setting up…", progress.findViewById<TextView>(R.id.txt_dialog_progress_message).text.toString())
        // The progress dialog carried the setup message and has been dismissed.
        assertFalse(progress.isShowing)
        add.pause().stop().destroy()

        // Returning to the group screen has it show Hall's new devices.
        c.restart().resume()
        frame()
        list.row(1).findViewById<View>(R.id.container_group_info).performClick()
        frame()
        assertEquals("Hall", list.row(1).text(R.id.txt_group_name))
        assertEquals(setOf(a, b), macs(list.row(1)).toSet())
        assertEquals(setOf(a, b), stored("Hall").devices!!.map { it.addr }.toSet())
        // Kitchen, the group that was not picked, still has no device list.
        assertNull(stored("Kitchen").devices)

        // Opened again for Hall, the scan list leaves out the lamps already in it.
        list.row(1).findViewById<View>(R.id.btn_add_device).performClick()
        val again = Robolectric.buildActivity(AddDeviceActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        scan(a, b, "AA:BB:CC:DD:EE:03")
        frame()
        val rows = again.findViewById<RecyclerView>(R.id.recycler_scan_devices)
        // Only the address that is not yet in Hall is offered.
        assertEquals(listOf("AA:BB:CC:DD:EE:03"), (0 until rows.adapter!!.itemCount).map { rows.row(it).text(R.id.txt_device_mac) })
    }
}
