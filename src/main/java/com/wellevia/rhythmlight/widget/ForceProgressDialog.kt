/*
 * Shows a progress dialog that cannot be cancelled, built on JoshuaDialog. getLayoutView inflates
 * a spinner and a message line, and the message property can be set before or after that view
 * exists.
 */
package com.wellevia.rhythmlight.widget

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.wellevia.rhythmlight.R

class ForceProgressDialog(message: String? = ""): JoshuaDialog() {
    private lateinit var view_loading: ProgressBar
    private lateinit var txt_dialog_progress_message: TextView

    /**
     * Before getLayoutView runs, the value is only stored and then applied at inflation.
     * Afterwards the setter writes straight to the text view. Only null hides the line, and any
     * other value shows it.
     */
    var message: String? = message
        set(value) {
            field = value
            if (this::txt_dialog_progress_message.isInitialized) {
                txt_dialog_progress_message.text = value
                txt_dialog_progress_message.visibility = if (value == null) View.GONE
                else View.VISIBLE
            }
        }


    override fun getLayoutView(): View {
        // This is set while onCreateDialog builds the dialog, so neither back press nor an outside
        // touch can dismiss it.
        isCancelable = false
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_force_progress, null, false)
        view_loading = view.findViewById(R.id.view_loading)
        txt_dialog_progress_message = view.findViewById(R.id.txt_dialog_progress_message)
        txt_dialog_progress_message.text = message
        txt_dialog_progress_message.visibility = if (message == null) View.GONE
        else View.VISIBLE
        return view
    }

}
