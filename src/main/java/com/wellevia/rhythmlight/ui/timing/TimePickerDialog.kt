/*
 * Shows a 24-hour time picker seeded with the stored hour and minute, and reports the picked time
 * with the stored index to onPickTimeListener when the commit view is tapped. updateData may run
 * before or after the view exists, and it touches the picker only once the picker has been
 * inflated.
 */
package com.wellevia.rhythmlight.ui.timing

import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaDialog

/**
 * index is never shown or edited; it is handed back unchanged so the caller can tell which entry
 * the picked time belongs to.
 */
class TimePickerDialog(private var index: Int = 0, private var hour: Int = 0, private var minute: Int = 0, var onPickTimeListener: TimePickerDialog.OnPickTimeListener? = null) : JoshuaDialog(), View.OnClickListener {

    private lateinit var txt_dialog_title: TextView
    private lateinit var time_picker: TimePicker

    interface OnPickTimeListener{
        fun onPickTime(index: Int, hour: Int, minute: Int)
    }

    override fun getLayoutView(): View {
        val v = layoutInflater.inflate(R.layout.dialog_time_picker, null, false)
        txt_dialog_title = v.findViewById(R.id.txt_dialog_title)
        time_picker = v.findViewById(R.id.time_picker)
        time_picker.run {
            setIs24HourView(true)
            // The fields are read here at inflation, so values set by updateData before the view
            // exists still appear.
            setHour(hour)
            setMinute(minute)
        }
        v.findViewById<TextView>(R.id.txt_commit).setOnClickListener(this)
        return v
    }

    override fun initView() {

    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    fun updateData(index: Int, hour: Int, minute: Int) {
        this.index = index
        this.hour = hour
        this.minute = minute
        // Without this check, a call before getLayoutView has run would throw
        // UninitializedPropertyAccessException.
        if(::time_picker.isInitialized){
            time_picker.setHour(hour)
            time_picker.setMinute(minute)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.txt_commit ->{
                JLog.E(TAG, "[hour]:${time_picker.hour} [min]:${time_picker.minute}")
                // The picker's current values are reported, not the fields, which commit leaves
                // unchanged; this handler does not close the dialog.
                onPickTimeListener?.onPickTime(index, time_picker.hour, time_picker.minute)
            }
        }
    }

    override fun canceledOnTouchOutside(): Boolean {
        return true
    }

}
