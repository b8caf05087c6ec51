/*
 * Robolectric tests of the Timing tab, each starting from MainActivity built on that tab with
 * recorded advertising payloads cleared. Helpers pick a target through SelectTargetActivity, built
 * from the intent the tab starts for a result, with its result handed back by hand, and set
 * weekday masks in the repeat dialogs. Tests check labels and the last recorded payloads: a device
 * schedule frame starts with the device's address bytes and follows a frame starting with the
 * clock bytes, while a group schedule frame starts with 0xFF and the group number appears in the
 * advertisement.
 */
package com.wellevia.rhythmlight.ui.timing

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.ui.MainActivity
import com.wellevia.rhythmlight.ui.device.MsGroup
import com.wellevia.rhythmlight.ui.device.RecordingAdvertiser
import com.wellevia.rhythmlight.ui.device.frame
import com.wellevia.rhythmlight.ui.device.hex
import com.wellevia.rhythmlight.ui.device.row
import com.wellevia.rhythmlight.ui.device.toastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig

@RoboConfig(shadows = [RecordingAdvertiser::class])
class TimingTest : AppTest() {
    /**
     * The device picked in the device tests; its schedule frames start with hex(addr).
     */
    private val addr = "AA:BB:CC:DD:EE:01"
    /**
     * Prefix of the frame expected immediately before each device schedule frame.
     */
    private val clock = listOf(0xFF, 0x41, 0x04)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun openTimingTab() {
        // The payload list belongs to the class, not the test instance, so it is emptied before
        // each test.
        RecordingAdvertiser.payloads.clear()
        bluetooth(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        main.findViewById<View>(R.id.radio_timing).performClick()
        idle()
    }

    private fun view(id: Int) = main.findViewById<View>(id)

    /** The picker opened from the target row, drawn. */
    private fun openSelect(): SelectTargetActivity {
        view(R.id.container_target).performClick()
        // Robolectric does not start the requested activity, so the picker is built from the
        // recorded intent; reading nextStartedActivityForResult removes that intent, so each call
        // needs its own click.
        return Robolectric.buildActivity(SelectTargetActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get().also { frame() }
    }

    /** The user taps the target row, picks a scanned device or the first stored group, taps Done. */
    private fun pickTarget(group: Boolean) {
        val select = openSelect()
        // Tab 1 holds the groups; a device pick scans two addresses so that choosing by MAC has a
        // real choice.
        if (group) select.findViewById<TabLayout>(R.id.tab_device_manage).getTabAt(1)!!.select() else scan(addr, "AA:BB:CC:DD:EE:02")
        frame()
        // Rows are read through findViewHolderForAdapterPosition, which needs them laid out, hence
        // frame(); a group pick takes the first row, a device pick the row showing addr.
        val list = select.findViewById<RecyclerView>(if (group) R.id.recycler_groups else R.id.recycler_devices)
        // Exactly two devices means nothing from an earlier picker's scan carried over.
        if (!group) assertEquals(2, list.adapter!!.itemCount)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { group || it.findViewById<TextView>(R.id.txt_device_mac).text == addr }.performClick()
        select.findViewById<View>(R.id.btn_done).performClick()
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The picker was built apart from main, so its result is handed to main by hand before
        // idle().
        shadowOf(main).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        idle()
    }

    /** Rows 0 then 1 of the list clicked; the pick image each row then shows. */
    private fun pickTwo(list: RecyclerView, check: Int): List<Int> {
        list.row(0).performClick(); frame()
        list.row(1).performClick(); frame()
        // The check images are read after both clicks, so they show the final selection of both
        // rows.
        return (0..1).map { shadowOf(list.row(it).findViewById<ImageView>(check).drawable).createdFromResId }
    }

    /** Groups as DeviceActivity stores them. */
    private fun storeGroup(vararg groups: MsGroup) = prefs.edit().putStringSet("groups", groups.map { "${it.groupId}" }.toSet())
        .apply { groups.forEach { putString("group_${it.groupId}", it.toString()) } }.commit()

    /**
     * The cast keeps null when no fragment has the tag, which the no-target check relies on.
     */
    private fun dialog(tag: String) = main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** Sets the weekday boxes of the open repeat dialog to the mask (bit 0 Monday) and commits. */
    private fun setRepeat(row: Int, tag: String, mask: Int) {
        view(row).performClick()
        idle()
        setDays(dialog(tag)!!, mask)
    }

    private fun setDays(repeat: DialogFragment, mask: Int) {
        val d = repeat.dialog!!
        listOf(R.id.check_txt_mon, R.id.check_txt_tue, R.id.check_txt_wed, R.id.check_txt_thu,
            R.id.check_txt_fri, R.id.check_txt_sat, R.id.check_txt_sun).forEachIndexed { i, id ->
            val box = d.findViewById<AppCompatCheckedTextView>(id)
            // Clicks only when the box differs from bit i, since a click toggles: for 0x05, binary
            // 101, Monday and Wednesday end checked and the other five unchecked.
            if (box.isChecked != ((mask shr i) and 1 == 1)) box.performClick()
        }
        // The days take effect only through the commit button, after all seven boxes are set.
        d.findViewById<View>(R.id.txt_commit).performClick()
        idle()
    }

    /**
     * The newest recorded payload, or null when none was sent.
     */
    private fun last() = RecordingAdvertiser.snapshot().lastOrNull()

    @Test
    fun deviceTargetSendsClockThenScheduleWithItsAddress() {
        // With no target yet, opening the on-time picker is refused with a toast, and the on
        // switch stays disabled.
        view(R.id.txt_timing_on_time).performClick()
        idle()
        assertEquals("Please select a device or group first", toastText())
        assertNull(dialog("TimingOnTime"))
        assertFalse(view(R.id.switch_timing_on).isEnabled)

        // A first look at the picker, left with back after its scan, as a user changing the target does.
        view(R.id.container_target).performClick()
        Robolectric.buildActivity(SelectTargetActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().apply {
            // Scans a third address into this first picker, which is then left with no pick.
            scan("AA:BB:CC:DD:EE:03")
            get().onBackPressed()
            pause().stop().destroy()
        }
        // pickTarget asserts two devices, so the third address from the abandoned picker must not
        // still be listed.
        pickTarget(group = false)
        assertEquals(addr, main.findViewById<TextView>(R.id.txt_timing_target).text.toString())
        assertTrue(view(R.id.switch_timing_on).isEnabled)

        view(R.id.txt_timing_on_time).performClick()
        idle()
        dialog("TimingOnTime")!!.dialog!!.apply {
            findViewById<TimePicker>(R.id.time_picker).apply { hour = 7; minute = 30 }
            findViewById<View>(R.id.txt_commit).performClick()
        }
        idle()
        assertEquals("07:30", main.findViewById<TextView>(R.id.txt_timing_on_time).text.toString())
        // After the address, index 5 follows the on-repeat mask, 0x7F before one is set and 0x1F
        // after, and index 8 the off-repeat mask.
        val schedule = hex(addr) + listOf(0x45, 0x4C, 0x77, 0xC2, 0x01, 0x7F, 0x00, 0x00, 0x7F)
        assertTrue(waitFor { last() == schedule })
        // The second-to-last payload starts with the clock bytes, so a clock frame went out just
        // before the schedule.
        RecordingAdvertiser.snapshot().let { assertEquals(clock, it[it.size - 2].take(3)) }

        // 0x1F sets bits 0 to 4, Monday to Friday.
        setRepeat(R.id.txt_timing_on_repeat, "TimingOnRepeat", 0x1F)
        assertEquals("Weekdays", main.findViewById<TextView>(R.id.txt_timing_on_repeat).text.toString())
        assertTrue(waitFor { last() == hex(addr) + listOf(0x45, 0x4C, 0x77, 0xC2, 0x01, 0x1F, 0x00, 0x00, 0x7F) })
        RecordingAdvertiser.snapshot().let { assertEquals(clock, it[it.size - 2].take(3)) }
    }

    @Test
    fun groupTargetSendsGroupScheduleOnItsNetwork() {
        storeGroup(MsGroup("Hall", 0x123456))
        pickTarget(group = true)
        assertEquals("Hall", main.findViewById<TextView>(R.id.txt_timing_target).text.toString())

        // Turning the on switch sends a group schedule frame that carries no address.
        main.findViewById<Switch>(R.id.switch_timing_on).performClick()
        assertTrue(waitFor { last() == listOf(0xFF, 0x45, 0x4C, 0x77, 0x00, 0x80, 0x7F, 0x00, 0x00, 0x7F) })
        // Group number 0x123456 is split: the manufacturer id 0x3412 has 0x34 as high byte and
        // 0x12 as low byte, and the data's first byte holds the remaining 0x56.
        assertEquals(0x3412, adapter.bluetoothLeAdvertiser.let { shadowOf(it).lastAdvertisingData.manufacturerSpecificData.keyAt(0) })
        assertEquals(0x56, advertised()!![0].toInt() and 0xFF)
    }

    @Test
    fun repeatLabelNamesKnownMasksElseTheDays() {
        storeGroup(MsGroup("Hall", 7))
        pickTarget(group = true)
        val onLabel = main.findViewById<TextView>(R.id.txt_timing_on_repeat)
        // Bit 0 is Monday: 0x60 is Saturday and Sunday, 0x7F all seven, and 0x05, Monday and
        // Wednesday, has no label, so the days are named.
        for ((mask, label) in listOf(0x00 to "Never", 0x60 to "Weekends", 0x7F to "Every day", 0x05 to "Mon Wed")) {
            setRepeat(R.id.txt_timing_on_repeat, "TimingOnRepeat", mask)
            assertEquals(label, onLabel.text.toString().trim())
        }
        setRepeat(R.id.txt_timing_off_repeat, "TimingOffRepeat", 0x1F)
        assertEquals("Weekdays", main.findViewById<TextView>(R.id.txt_timing_off_repeat).text.toString())
        // 0x41 is bits 0 and 6, Monday and Sunday.
        setRepeat(R.id.txt_timing_off_repeat, "TimingOffRepeat", 0x41)
        assertEquals("Mon Sun", main.findViewById<TextView>(R.id.txt_timing_off_repeat).text.toString().trim())
        // After the loop the on mask is 0x05 and the off mask 0x41, carried at indexes 6 and 9 of
        // the group frame.
        assertTrue(waitFor { last() == listOf(0xFF, 0x45, 0x4C, 0x77, 0x00, 0x00, 0x05, 0x00, 0x00, 0x41) })
    }

    @Test
    fun repeatDialogShownAgainSendsOnlyItsOwnDays() {
        storeGroup(MsGroup("Hall", 7))
        pickTarget(group = true)
        view(R.id.txt_timing_on_repeat).performClick(); idle()
        val repeat = dialog("TimingOnRepeat")!!
        setDays(repeat, 0x7F)
        // The same dialog instance, already committed with all seven days, is shown again under
        // the same tag.
        repeat.show(main.supportFragmentManager, "TimingOnRepeat"); idle()
        // setDays unchecks the boxes left checked from the first showing, so this commit carries
        // no days and the label reads Never.
        setDays(repeat, 0x00)
        assertEquals("Never", main.findViewById<TextView>(R.id.txt_timing_on_repeat).text.toString())
    }

    @Test
    fun repeatDialogOpenWhenTheProcessIsRestoredComesBack() {
        storeGroup(MsGroup("Hall", 7))
        pickTarget(group = true)
        view(R.id.txt_timing_on_repeat).performClick(); idle()
        // Saved while the repeat dialog is open; an activity built from this state must restore
        // the dialog by its tag.
        val state = Bundle().also { controller.saveInstanceState(it) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertTrue(dialog("TimingOnRepeat") is TimingRepeatDialog)
    }

    @Test
    fun pickedTargetOutlivesARecreatedScreen() {
        storeGroup(MsGroup("Hall", 7))
        pickTarget(group = true)
        // The rebuilt activity must show the earlier target without a new pick.
        main = controller.recreate().get()
        assertEquals("Hall", main.findViewById<TextView>(R.id.txt_timing_target).text.toString())
    }

    @Test
    fun pickingAnotherDeviceUnchecksTheFirst() {
        val select = openSelect()
        scan(addr, "AA:BB:CC:DD:EE:02"); frame()
        // Only one device stays picked: after row 1 is tapped, row 0 shows the empty image.
        assertEquals(listOf(R.drawable.ic_pick_empty, R.drawable.ic_pick_checked), pickTwo(select.findViewById(R.id.recycler_devices), R.id.btn_check_device))
    }

    @Test
    fun pickingAnotherGroupUnchecksTheFirst() {
        storeGroup(MsGroup("Hall", 7), MsGroup("Porch", 8))
        val select = openSelect()
        select.findViewById<TabLayout>(R.id.tab_device_manage).getTabAt(1)!!.select(); frame()
        // Groups follow the same single-pick rule as devices.
        assertEquals(listOf(R.drawable.ic_pick_empty, R.drawable.ic_pick_checked), pickTwo(select.findViewById(R.id.recycler_groups), R.id.btn_check_group))
    }
}
