/*
 * Dialog where the user types a lamp count, prefilled from initCount, which reaches the listener
 * only after it passes checks. The commit button rejects a blank field or a value outside 1 to
 * 300. It shows the invalid-count label and leaves the dialog open. A valid value goes to
 * onSetCustomLampCount and the dialog closes. Cancel closes it without calling the listener.
 */
package com.wellevia.rhythmlight.ui

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaDialog

/**
 * Description: Custom the number of light lamps
 */

class SetLampCountCustomDialog(var initCount: Int? = null, var onSetCustomLampCountListener: OnSetCustomLampCountListener? = null) : JoshuaDialog() {

    private lateinit var edit_custom_lamp_count: AppCompatEditText
    private lateinit var txt_edit_lamp_count_invalid: TextView

    override fun getLayoutView(): View {
        val view = layoutInflater.inflate(R.layout.dialog_lamp_count_custom, null, false)

        edit_custom_lamp_count = view.findViewById<AppCompatEditText>(R.id.edit_custom_lamp_count).apply {
            // The field is prefilled only when a count was passed in; otherwise it opens empty.
            if (null != initCount) setText(initCount!!.toString())
        }

        txt_edit_lamp_count_invalid = view.findViewById(R.id.txt_edit_lamp_count_invalid)

        view.findViewById<TextView>(R.id.txt_cancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.txt_commit).setOnClickListener {
            val customCount = edit_custom_lamp_count.text?.toString()
            if (customCount.isNullOrBlank()) {
                txt_edit_lamp_count_invalid.visibility = View.VISIBLE
                return@setOnClickListener
            }

            val count = customCount.toInt()
            // Both bounds are inclusive: 1 and 300 pass, while 0 or 301 show the label and return
            // without calling the listener or dismissing.
            if (count < 1 || count > 300) {
                txt_edit_lamp_count_invalid.visibility = View.VISIBLE
                return@setOnClickListener
            }

            onSetCustomLampCountListener?.onSetCustomLampCount(count)
            dismiss()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    override fun canceledOnTouchOutside() = false

    override fun initView() {}


    /**
     * The caller receives only a count already checked to lie between 1 and 300.
     */
    interface OnSetCustomLampCountListener {
        fun onSetCustomLampCount(count: Int)
    }

}
