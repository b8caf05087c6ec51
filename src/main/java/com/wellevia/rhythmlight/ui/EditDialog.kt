/*
 * Asks the user for one line of text in a dialog. The layout is inflated with the given title and
 * hint. The positive button passes the typed text to the optional listener and then closes. The
 * negative button only closes.
 */
package com.wellevia.rhythmlight.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaDialog

class EditDialog(val title: String = "", val hint: String = "", var listener: OnEditCommitListener? = null): JoshuaDialog(), View.OnClickListener {

    private lateinit var txt_dialog_title: TextView
    private lateinit var edit_name: AppCompatEditText

    /**
     * The lateinit views are bound here, so onClick relies on this having run before any button is
     * tapped.
     */
    override fun getLayoutView(): View {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit, null, false)
        txt_dialog_title = dialogView.findViewById(R.id.txt_dialog_title)
        edit_name = dialogView.findViewById(R.id.edit_name)
        dialogView.findViewById<Button>(R.id.btn_negative).setOnClickListener(this)
        dialogView.findViewById<Button>(R.id.btn_positive).setOnClickListener(this)

        txt_dialog_title.text = title
        edit_name.hint = hint
        return dialogView
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_negative -> {
                dismiss()
                // On this path the listener is never told anything.
                cancel()
            }
            R.id.btn_positive -> {
                // A null Editable becomes an empty string, so onCommit receives non-null text,
                // possibly empty; with no listener set the text is dropped.
                listener?.onCommit(edit_name.text?.toString()?: "")
                dismiss()
            }
            else -> {
            }
        }
    }



    interface OnEditCommitListener {
        fun onCommit(content: String)
    }
}
