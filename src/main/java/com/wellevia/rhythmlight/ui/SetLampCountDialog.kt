/*
 * Wheel picker offering five preset lamp counts and a final custom entry labelled with custom.
 * Scrolling updates index through onItemSelected. The commit button passes that index to the
 * listener, with a flag for whether it is the custom entry, then dismisses. selectedIndex holds
 * the last preset committed, and each rebuild of the view places the wheel there and resets index
 * to it.
 */
package com.wellevia.rhythmlight.ui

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

/**
 * Description: how much lamps of devices
 */

class SetLampCountDialog(var index: Int = 0, val custom: String = "", var onSetLampCountListener: OnSetLampCountListener? = null) : JoshuaDialog(), OnItemSelectedListener {

    private var selectedIndex = index
    /**
     * The custom label is always last, at index 5, which is the position the commit handler tests
     * with lastIndex.
     */
    private val wheelDatas: MutableList<String> = mutableListOf("100", "150", "200", "250", "300", custom)
    private lateinit var adapter: ArrayWheelAdapter<String>
    private lateinit var wheelview_lamp_count: WheelView

    override fun getLayoutView(): View {
        adapter = ArrayWheelAdapter<String>(wheelDatas)
        val view = layoutInflater.inflate(R.layout.dialog_set_lamp_count, null, false)
        wheelview_lamp_count = view.findViewById<WheelView>(R.id.wheelview_lamp_count).apply {
            setAdapter(this@SetLampCountDialog.adapter)
            // Restores the wheel position each time the view is built, and the index a commit
            // without scrolling takes.
            currentItem = selectedIndex
            this@SetLampCountDialog.index = selectedIndex
            setOnItemSelectedListener(this@SetLampCountDialog)
            setGravity(Gravity.CENTER)
            setAlphaGradient(true)
            setCyclic(true)
            setDividerColor(Color.TRANSPARENT)
            setTextColorCenter(Color.BLACK)
            setTextColorOut(ContextCompat.getColor(requireContext(), R.color.wheel_out_text))
            setTextSize(18.0f)
            setLineSpacingMultiplier(2.0f)
            setItemsVisibleCount(3)
            setIsOptions(true)
        }

        view.findViewById<TextView>(R.id.txt_commit).setOnClickListener {
            // Only a preset is remembered. Choosing the custom entry leaves selectedIndex at the
            // previous preset, so the next opening starts there. Example: committing "200" stores
            // 2 and calls onSetLampCount(2, false), while committing the custom entry calls
            // onSetLampCount(5, true).
            if (index < wheelDatas.lastIndex) selectedIndex = index
            onSetLampCountListener?.onSetLampCount(index, index == wheelDatas.lastIndex)
            dismiss()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    override fun onItemSelected(index: Int) {
        this.index = index
    }

    override fun canceledOnTouchOutside() = true

    override fun initView() {}

    interface OnSetLampCountListener {
        /**
         * isUserDefined is true only when the committed index is the custom entry's.
         */
        fun onSetLampCount(index: Int, isUserDefined: Boolean = false)
    }

}
