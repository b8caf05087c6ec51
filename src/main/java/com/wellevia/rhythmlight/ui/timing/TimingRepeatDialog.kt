/*
 * Shows a fixed hour:minute and seven toggleable weekday checks, then turns the checks into a
 * 7-bit repeat mask on commit and hands it, with index and the dialog itself, to
 * onSetRepeatListener. The fields keep state between updateData and view creation. repeatDays ties
 * each check view to its bit, so reading and writing the mask both go through list positions.
 */
package com.wellevia.rhythmlight.ui.timing

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.fragment.app.DialogFragment
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.JLog
import com.wellevia.rhythmlight.widget.JoshuaDialog

/**
 * Only bits 0 to 6 of repeat are read; any higher bits are ignored and are lost on commit, which
 * rebuilds the mask from the seven checks alone.
 */
class TimingRepeatDialog(private var index: Int = 0, private var hour: Int = 0, private var minute: Int = 0, private var repeat: Int = 0, var onSetRepeatListener: TimingRepeatDialog.OnSetRepeatListener? = null) : JoshuaDialog(), View.OnClickListener {

    private lateinit var txt_timing_hour: TextView
    private lateinit var txt_timing_minute: TextView
    // Bit i of repeat is the i-th day, starting with Monday
    private val repeatDays = mutableListOf<AppCompatCheckedTextView>()

    interface OnSetRepeatListener{
        fun onSetRepeat(dialog: DialogFragment, index: Int, repeat: Int)
    }

    override fun getLayoutView(): View {
        val view = layoutInflater.inflate(R.layout.dialog_timing_repeat, null, false)
        txt_timing_hour = view.findViewById(R.id.txt_timing_hour)
        // %02d pads to two digits, for example 7 becomes "07"; the values are not range-checked.
        txt_timing_hour.text = String.format("%02d", hour)
        txt_timing_minute = view.findViewById(R.id.txt_timing_minute)
        txt_timing_minute.text = String.format("%02d", minute)

        // The order of these adds must match the bit order, since updateData and the commit
        // handler use the list position as the bit number. Those of an earlier layout are dropped.
        repeatDays.clear()
        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_mon).apply {
            // For example, repeat = 0x41 (65) sets bit 0 and bit 6, so only Monday and Sunday
            // start checked.
            isChecked = (repeat and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_tue).apply {
            isChecked = ((repeat shr 1) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_wed).apply {
            isChecked = ((repeat shr 2) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_thu).apply {
            isChecked = ((repeat shr 3) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_fri).apply {
            isChecked = ((repeat shr 4) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_sat).apply {
            isChecked = ((repeat shr 5) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        repeatDays.add(view.findViewById<AppCompatCheckedTextView>(R.id.check_txt_sun).apply {
            isChecked = ((repeat shr 6) and 0x01) == 0x01
            setOnClickListener(this@TimingRepeatDialog)
        })

        view.findViewById<TextView>(R.id.txt_commit).setOnClickListener(this)
        return view
    }

    /**
     * Stores the new values, then refreshes any views that already exist; otherwise getLayoutView
     * picks up the stored values later.
     */
    fun updateData(index: Int, hour: Int, minute: Int, repeat: Int){
        this.index = index
        this.hour = hour
        this.minute = minute
        this.repeat = repeat
        if(::txt_timing_hour.isInitialized){
            txt_timing_hour.text = String.format("%02d", hour)
        }
        if(::txt_timing_minute.isInitialized){
            txt_timing_minute.text = String.format("%02d", minute)
        }
        // The list stays empty until getLayoutView has run, so before that only the fields change.
        if(repeatDays.isNotEmpty()){
            repeatDays.forEachIndexed { day, appCompatCheckedTextView ->
                appCompatCheckedTextView.isChecked = ((repeat shr day) and 0x01) == 0x01
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.txt_commit ->{
                // The mask is rebuilt from scratch, for example with Tuesday and Friday checked:
                // (1 shl 1) or (1 shl 4) = 2 + 16 = 18; with nothing checked it stays 0.
                var repeat = 0
                repeatDays.forEachIndexed { day, appCompatCheckedTextView ->
                    JLog.E(TAG, "[周${day+1}]:${appCompatCheckedTextView.isChecked}")
                    if(appCompatCheckedTextView.isChecked){
                        repeat = repeat or (1 shl day)
                    }
                }
                // Stored so that a later rebuild of the view shows the committed days.
                this.repeat = repeat
                // The dialog itself is passed along, and this handler does not close it.
                onSetRepeatListener?.onSetRepeat(this, index, repeat)
            }
            R.id.check_txt_mon ,
            R.id.check_txt_tue ,
            R.id.check_txt_wed ,
            R.id.check_txt_thu ,
            R.id.check_txt_fri ,
            R.id.check_txt_sat ,
            R.id.check_txt_sun ->{
                (v as AppCompatCheckedTextView).let {
                    // CheckedTextView does not toggle on click by itself, so the handler flips it;
                    // the mask is read only on commit.
                    it.isChecked = !it.isChecked
                }
            }
        }
    }

    override fun canceledOnTouchOutside(): Boolean {
        return true
    }

}
