/*
 * Lets the user choose a device or a group as a target, then set an on time and an off time, each
 * with an enable switch and a weekly repeat mask, and sends them over BLE. Clicks open a
 * target-picker activity, a shared time-picker dialog or a repeat dialog. Their callbacks store
 * the choice in fields, update the labels and call control(). control() queues a task on a
 * single-thread executor that broadcasts the phone time, waits three seconds and then sends one
 * command holding both schedules. The target lives in the view model, and its hasTarget value
 * enables the two switches.
 */
package com.wellevia.rhythmlight.ui.timing

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.bluetooth.BleManager
import com.wellevia.rhythmlight.bluetooth.command.CmdDeviceTime
import com.wellevia.rhythmlight.bluetooth.command.CmdTimingGroup
import com.wellevia.rhythmlight.bluetooth.command.CmdTimingSingle
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaFragment
import com.wellevia.rhythmlight.widget.JoshuaToast
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Acts as its own listener for clicks, both switches, the time picker and the repeat dialog, so
 * every user action lands in a method of this class.
 */
class TimingFragment : JoshuaFragment(), View.OnClickListener, TimePickerDialog.OnPickTimeListener,
    TimingRepeatDialog.OnSetRepeatListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        private const val REQUEST_SELECT_TARGET = 1000
    }

    /**
     * One dialog serves both the on and off time. It is created on first use and later refilled by
     * updateData with index 0 (on) or 1 (off); onPickTime gets that index back to decide which
     * fields to set.
     */
    private lateinit var timePickerDialog: TimePickerDialog

    private lateinit var switch_timing_on: Switch
    private lateinit var txt_timing_on_time: TextView
    private lateinit var txt_timing_on_repeat: TextView

    private lateinit var switch_timing_off: Switch
    private lateinit var txt_timing_off_time: TextView
    private lateinit var txt_timing_off_repeat: TextView

    /**
     * Weekly repeat bitmasks, with bit 0 for Monday up to bit 6 for Sunday, matching the order of
     * weekday. The start value 0x7f sets all seven bits, which onSetRepeat shows as every day.
     */
    private var timingRepeatOn = 0x7f
    private var timingRepeatOff = 0x7f

    // Kept in the view model with hasTarget, so a recreated screen has both.
    private var target: TimingTarget?
        get() = viewModel.target
        set(value) { viewModel.target = value }
    private lateinit var txt_timing_target: TextView

    /**
     * Hour and minute last picked for each schedule. All start at 0 (00:00), and control() sends
     * these values until the user picks a time.
     */
    private var timingOnTimeHour = 0
    private var timingOnTimeMinute = 0
    private var timingOffTimeHour = 0
    private var timingOffTimeMinute = 0

    /**
     * Seven day labels, Monday first, filled in initData; index n is the label for bit n of a
     * repeat mask.
     */
    private val weekday = ArrayList<String>()

    private var timezone = 0    // 手机时区

    /**
     * 定时线程池
     */
    private val threadPool = Executors.newSingleThreadExecutor()

    private lateinit var bleManager: BleManager

    private lateinit var viewModel: TimingViewModel

    override fun getContentViewId() = R.layout.fragment_timing

    override fun initData() {
        // getOffset gives the offset in milliseconds at the current instant, daylight saving
        // included, and dividing by 1000 gives seconds; for example, UTC+8 gives 28800000 / 1000 =
        // 28800.
        timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
        JLog.E(TAG, "[timezone]:$timezone")
        bleManager = BleManager.instance(requireContext().applicationContext)

        // Scoped to this fragment, so target and hasTarget survive a configuration change that
        // recreates the view.
        viewModel = ViewModelProvider(this).get(TimingViewModel::class.java)

        weekday.add(getString(R.string.monday))
        weekday.add(getString(R.string.tuesday))
        weekday.add(getString(R.string.wednesday))
        weekday.add(getString(R.string.thursday))
        weekday.add(getString(R.string.friday))
        weekday.add(getString(R.string.saturday))
        weekday.add(getString(R.string.sunday))
    }

    override fun initView(root: View) {
        root.findViewById<ViewGroup>(R.id.container_target).apply {
            setOnClickListener(this@TimingFragment)
        }
        txt_timing_target = root.findViewById(R.id.txt_timing_target)
        switch_timing_on = root.findViewById<Switch>(R.id.switch_timing_on).apply {
            setOnCheckedChangeListener(this@TimingFragment)
        }
        txt_timing_on_time = root.findViewById<TextView>(R.id.txt_timing_on_time).apply {
            setOnClickListener(this@TimingFragment)
        }
        txt_timing_on_repeat = root.findViewById<TextView>(R.id.txt_timing_on_repeat).apply {
            setOnClickListener(this@TimingFragment)
        }
        switch_timing_off = root.findViewById<Switch>(R.id.switch_timing_off).apply {
            setOnCheckedChangeListener(this@TimingFragment)
        }
        txt_timing_off_time = root.findViewById<TextView>(R.id.txt_timing_off_time).apply {
            setOnClickListener(this@TimingFragment)
        }
        txt_timing_off_repeat = root.findViewById<TextView>(R.id.txt_timing_off_repeat).apply {
            setOnClickListener(this@TimingFragment)
        }

        // Runs on each hasTarget change and again for a recreated view. False disables both
        // switches but keeps the last label; true shows the device address or the group name.
        // target!! holds because onActivityResult posts true only when target is non-null.
        viewModel.hasTarget.observe(viewLifecycleOwner, Observer {
            switch_timing_on.isEnabled = it
            switch_timing_off.isEnabled = it
            if (it) {
                txt_timing_target.text = when (target!!.type) {
                    TimingTarget.TargetType.DEVICE -> target!!.device.addr
                    TimingTarget.TargetType.GROUP -> target!!.group.name
                }
            }
        })
    }

    override fun afterInit() {
        // Broadcasts the current time in Unix seconds, together with the offset in seconds, once
        // the screen is set up.
        bleManager.broadcast(CmdDeviceTime(System.currentTimeMillis() / 1000, timezone))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Repeats the time broadcast each time the fragment is shown again, but not when it is
        // hidden.
        if (!hidden) {
            bleManager.broadcast(CmdDeviceTime(System.currentTimeMillis() / 1000, timezone))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.container_target -> {
                // The chosen target comes back through onActivityResult under
                // REQUEST_SELECT_TARGET.
                startActivityForResult(Intent(requireContext(), SelectTargetActivity::class.java), REQUEST_SELECT_TARGET)
            }
            R.id.txt_timing_on_time -> {
                // Every time and repeat action needs a target first; without one, only a toast
                // appears and no dialog opens.
                if (target == null) {
                    JoshuaToast.toast(requireContext(), R.string.set_target_first, Toast.LENGTH_SHORT).show()
                    return
                }
                // Index 0 tells the shared dialog that this is the on time, and the current on
                // hour and minute preset it.
                if (!::timePickerDialog.isInitialized) {
                    timePickerDialog = TimePickerDialog(0, timingOnTimeHour, timingOnTimeMinute, this)
                } else {
                    timePickerDialog.updateData(0, timingOnTimeHour, timingOnTimeMinute)
                }
                timePickerDialog.show(parentFragmentManager, "TimingOnTime")
            }
            R.id.txt_timing_on_repeat -> {
                if (target == null) {
                    JoshuaToast.toast(requireContext(), R.string.set_target_first, Toast.LENGTH_SHORT).show()
                    return
                }
                // A new repeat dialog is made on each click, preset with the on time and the
                // current on mask; its result arrives in onSetRepeat with index 0.
                val dialog = TimingRepeatDialog(0, timingOnTimeHour, timingOnTimeMinute, timingRepeatOn, this)
                dialog.show(parentFragmentManager, "TimingOnRepeat")
            }
            R.id.txt_timing_off_time -> {
                if (target == null) {
                    JoshuaToast.toast(requireContext(), R.string.set_target_first, Toast.LENGTH_SHORT).show()
                    return
                }
                // Uses the same shared dialog as the on time, switched to index 1 and the off
                // values.
                if (!::timePickerDialog.isInitialized) {
                    timePickerDialog = TimePickerDialog(1, timingOffTimeHour, timingOffTimeMinute, this)
                } else {
                    timePickerDialog.updateData(1, timingOffTimeHour, timingOffTimeMinute)
                }
                timePickerDialog.show(parentFragmentManager, "TimingOffTime")
            }
            R.id.txt_timing_off_repeat -> {
                if (target == null) {
                    JoshuaToast.toast(requireContext(), R.string.set_target_first, Toast.LENGTH_SHORT).show()
                    return
                }
                val dialog = TimingRepeatDialog(1, timingOffTimeHour, timingOffTimeMinute, timingRepeatOff, this)
                dialog.show(parentFragmentManager, "TimingOffRepeat")
            }
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_SELECT_TARGET -> {
                // A cancelled or failed selection leaves the current target untouched.
                if (resultCode != Activity.RESULT_OK) return
                data?.apply {
                    // A missing extra gives null, which clears the target and posts false,
                    // disabling the switches. postValue hands the value to the observer later, on
                    // the main thread.
                    target = getSerializableExtra("target") as TimingTarget?
                    viewModel.hasTarget.postValue(target != null)
                }
            }
            else -> {}
        }
    }

    /**
     * The index comes from the dialog: 0 updates the on fields and 1 the off fields. Any other
     * value changes nothing, but the dialog is still dismissed.
     */
    override fun onPickTime(index: Int, hour: Int, minute: Int) {
        when (index) {
            0 -> {
                timingOnTimeHour = hour
                timingOnTimeMinute = minute
                // Zero-pads both parts; for example, 7 and 5 give 07:05.
                txt_timing_on_time.text = String.format("%02d:%02d", hour, minute)
                // Every pick sends the whole schedule again through control().
                control()
            }
            1 -> {
                timingOffTimeHour = hour
                timingOffTimeMinute = minute
                txt_timing_off_time.text = String.format("%02d:%02d", hour, minute)
                control()
            }
            else -> {

            }
        }
        timePickerDialog.dismiss()
    }

    override fun onSetRepeat(dialog: DialogFragment, index: Int, repeat: Int) {
        // Logs the mask in binary; for example, 0x1f logs as 11111.
        JLog.E(TAG, "[repeat]:" + repeat.toString(2))

        when (index) {
            0 -> {
                timingRepeatOn = repeat

                var repeatText: CharSequence = ""
                // Four masks get a fixed label: 0x00 is no repeat, 0x1f (bits 0–4, Monday to
                // Friday) is weekday, 0x60 (bits 5 and 6, Saturday and Sunday) is weekend, and
                // 0x7f (all seven bits) is every day.
                when (timingRepeatOn) {
                    0x00 -> {
                        repeatText = getString(R.string.not_repeat)
                    }
                    0x1f -> {
                        repeatText = getString(R.string.weekday)
                    }
                    0x60 -> {
                        repeatText = getString(R.string.weekend)
                    }
                    0x7f -> {
                        repeatText = getString(R.string.everyday)
                    }
                    else -> {
                        // Other masks list each set day in Monday-to-Sunday order, each followed
                        // by a space; for example, 0x05 sets bits 0 and 2 and gives the Monday and
                        // Wednesday labels. Bits above 6 are stored and sent but not shown.
                        val builder = StringBuilder()
                        for (index in 0..6) {
                            if (((repeat shr index) and 0x01) == 1) {
                                builder.append(weekday[index])
                                builder.append(" ")
                            }
                        }
                        repeatText = builder.toString()
                    }
                }

                txt_timing_on_repeat.text = repeatText
                control()
            }
            1 -> {
                timingRepeatOff = repeat

                var repeatText: CharSequence = ""
                // Applies the same labels and bit order as the on mask, this time to the off mask.
                when (timingRepeatOff) {
                    0x00 -> {
                        repeatText = getString(R.string.not_repeat)
                    }
                    0x1f -> {
                        repeatText = getString(R.string.weekday)
                    }
                    0x60 -> {
                        repeatText = getString(R.string.weekend)
                    }
                    0x7f -> {
                        repeatText = getString(R.string.everyday)
                    }
                    else -> {
                        val builder = StringBuilder()
                        for (index in 0..6) {
                            if (((repeat shr index) and 0x01) == 1) {
                                builder.append(weekday[index])
                                builder.append(" ")
                            }
                        }
                        repeatText = builder.toString()
                    }
                }

                txt_timing_off_repeat.text = repeatText
                control()
            }
        }

        // The dialog is dismissed for any index, even one that matched neither branch.
        dialog.dismiss()
    }

    /**
     * A state change on either switch resends the schedule; the switch states themselves are read
     * later, inside the queued task.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        control()
    }

    /**
     * Does nothing without a target. Otherwise each call queues one task that sends a time sync
     * and then, three seconds later, both schedules in one command.
     */
    private fun control() {
        // The target when queued; a later pick does not reach the queued task.
        val target = this.target
        when (target?.type) {
            TimingTarget.TargetType.DEVICE -> {
                // Runs on the single-thread pool, so commands go out one at a time in the order
                // control() was called. Other fields and switch states are read when the task
                // runs, after the delay, not when it was queued.
                threadPool.execute {
                    // 同步
                    bleManager.broadcast(CmdDeviceTime(System.currentTimeMillis() / 1000, timezone))
                    // Holds the single pool thread for three seconds before the schedule goes out,
                    // so tasks queued by quick successive changes run one after another. Three
                    // quick changes finish about nine seconds or more after the first.
                    SystemClock.sleep(3000)
                    // Non-null because this branch is reached only when target?.type matched
                    // DEVICE.
                    val addr = target!!.device.addr
                    val startEnable = switch_timing_on.isChecked
                    val startHour = timingOnTimeHour
                    val startMinute = timingOnTimeMinute
                    val startRepeat = timingRepeatOn

                    val endEnable = switch_timing_off.isChecked
                    val endHour = timingOffTimeHour
                    val endMinute = timingOffTimeMinute
                    val endRepeat = timingRepeatOff

                    // One command for the device address carries both the on and off settings, so
                    // changing one side also resends the other.
                    bleManager.broadcast(
                        CmdTimingSingle(
                            addr, startEnable, startHour, startMinute, startRepeat,
                            endEnable, endHour, endMinute, endRepeat
                        )
                    )
                }
            }
            TimingTarget.TargetType.GROUP -> {
                threadPool.execute {
                    // 同步
                    bleManager.broadcast(CmdDeviceTime(System.currentTimeMillis() / 1000, timezone))
                    SystemClock.sleep(3000)
                    val startEnable = switch_timing_on.isChecked
                    val startHour = timingOnTimeHour
                    val startMinute = timingOnTimeMinute
                    val startRepeat = timingRepeatOn

                    val endEnable = switch_timing_off.isChecked
                    val endHour = timingOffTimeHour
                    val endMinute = timingOffTimeMinute
                    val endRepeat = timingRepeatOff

                    // The group is addressed by its network id rather than by a device address.
                    // Here the id is read after the schedule values.
                    val networkId = target!!.group.networkId

                    bleManager.broadcast(
                        CmdTimingGroup(
                            startEnable, startHour, startMinute, startRepeat,
                            endEnable, endHour, endMinute, endRepeat, networkId
                        )
                    )
                }
            }
            else -> {}
        }
    }

}
