/*
 * Shows a dialog with a cyclic wheel of six colour orders and reports the chosen one when the user
 * commits. The constructor's index sets the first wheel position, and onItemSelected overwrites it
 * as the user scrolls. The commit button passes the current index and its string to the listener,
 * if one is set, and then dismisses the dialog.
 */
package com.wellevia.rhythmlight.ui.sequence

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaDialog
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView

class SetSequenceDialog(var index: Int = 0, var onSetSequenceListener: OnSetSequenceListener? = null) : JoshuaDialog(), OnItemSelectedListener {

    /**
     * The order here differs from SequenceActivity2's list: position 0 is "BRG" here but "RGB"
     * there. An index from one list does not pick the same string in the other.
     */
    private val wheelDatas = listOf("BRG", "BGR", "RGB", "RBG", "GBR", "GRB")
    private lateinit var adapter: ArrayWheelAdapter<String>
    private lateinit var wheelview_line_sequence: WheelView

    interface OnSetSequenceListener {
        fun onSetSequence(index: Int, sequence: String)
    }

    override fun initView() {

    }

    override fun getLayoutView(): View {
        adapter = ArrayWheelAdapter(wheelDatas)

        val view = layoutInflater.inflate(R.layout.dialog_set_sequence, null, false)
        wheelview_line_sequence = view.findViewById<WheelView>(R.id.wheelview_line_sequence).apply {
            setAdapter(this@SetSequenceDialog.adapter)
            // The caller must pass an index from 0 to 5, because commit reads wheelDatas[index]
            // without a range check.
            setCurrentItem(index)
            setOnItemSelectedListener(this@SetSequenceDialog)
            setGravity(Gravity.CENTER)
            setAlphaGradient(true)
            setCyclic(true)
            setDividerColor(Color.TRANSPARENT)
            setTextColorCenter(Color.BLACK)
            setTextColorOut(ContextCompat.getColor(requireContext(), R.color.wheel_out_text))
            setTextSize(18F)
            setLineSpacingMultiplier(2.0F)
            setItemsVisibleCount(6)
            setIsOptions(true)
        }

        view.findViewById<TextView>(R.id.txt_commit).setOnClickListener {
            // With no listener set, commit only closes the dialog. For example, scrolling to
            // position 2 delivers (2, "RGB").
            onSetSequenceListener?.run {
                onSetSequence(index, wheelDatas[index])
            }
            dismiss()
        }

        return view
    }

    override fun onItemSelected(index: Int) {
        this.index = index
    }

    override fun canceledOnTouchOutside(): Boolean = true

    override fun onResume() {
        super.onResume()
        initView()
    }
}
