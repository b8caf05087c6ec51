/*
 * Shows a confirmation dialog with an optional title, an optional message and up to three labelled
 * buttons. Builder collects the texts and listeners, and create() copies them into a new fragment.
 * getLayoutView then inflates dialog_alert and reads those fields to decide which views are
 * visible and which click handlers are set. The title and message setters also update the inflated
 * views once they exist, so both can change while the dialog is showing. lockDialog and
 * releaseDialog work as a pair: lock saves the cancel settings and disables the buttons, and
 * release restores them.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.JLog

/**
 * 弹出窗口：标题、内容、确定、取消
 *
 */
class AlertFragment : JoshuaDialog() {

    /**
     * Saved cancelable state that lockDialog refreshes before forcing isCancelable to false.
     * releaseDialog only restores it after a lock, so this initial value is never the one written
     * back.
     */
    private var cacheCancelable = isCancelable
    private var cacheCanceledOnTouchOutside = true

    /**
     * True between lockDialog and releaseDialog. Both methods check it, so a second lock does not
     * overwrite the saved settings with the forced false values, and a release without a lock
     * changes nothing.
     */
    private var isLock = false

    /**
     * Before the view exists this only stores the value for getLayoutView. Afterwards it also
     * updates the title view, hiding it for null, empty or whitespace-only text.
     */
    var title: CharSequence? = null
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.txt_dialog_title)?.let { titleView ->
                if (value.isNullOrBlank()) {
                    titleView.visibility = View.GONE
                } else {
                    titleView.text = value
                    titleView.visibility = View.VISIBLE
                }
            }
        }

    /**
     * Same rule as title, applied to the message view.
     */
    var message: CharSequence? = null
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.txt_dialog_message)?.let { msgView ->
                if (value.isNullOrBlank()) {
                    msgView.visibility = View.GONE
                } else {
                    msgView.text = value
                    msgView.visibility = View.VISIBLE
                }

            }
        }

    /**
     * Label and listener for each button; a null pair hides that button. Only Builder.create
     * assigns these, and getLayoutView reads them when it inflates.
     */
    private var positiveButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
    private var neutralButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
    private var negativeButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null

    /**
     * Defaults to false and Builder never sets it, so canceledOnTouchOutside() reports false
     * unless setCanceledOnTouchOutside(true) is called. lockDialog also forces it to false while
     * locked.
     */
    private var canceledOnTouchOutside = false

    fun setCanceledOnTouchOutside(cancelable: Boolean) {
        canceledOnTouchOutside = cancelable
    }

    override fun canceledOnTouchOutside(): Boolean {
        return canceledOnTouchOutside
    }

    /**
     * Goes through mDialog with a safe call, so nothing happens while no dialog exists.
     */
    override fun cancel() {
        mDialog?.cancel()
    }

    /**
     * 锁住弹窗
     */
    fun lockDialog() = synchronized(isLock) {
        // Buttons are only disabled if the view already exists. Locking before inflation changes
        // just the cancel settings, and getLayoutView does not read the lock.
        if (!isLock) {
            view?.findViewById<TextView>(R.id.btn_positive)?.isEnabled = false
            view?.findViewById<TextView>(R.id.btn_negative)?.isEnabled = false
            view?.findViewById<TextView>(R.id.btn_neutral)?.isEnabled = false
            cacheCancelable = isCancelable
            isCancelable = false
            cacheCanceledOnTouchOutside = canceledOnTouchOutside()
            canceledOnTouchOutside = false
            isLock = true
        }
    }

    /**
     * 解锁弹窗
     */
    fun releaseDialog() = synchronized(isLock) {
        // Re-enables all three buttons, including any hidden because its pair was null, and
        // restores the settings saved by the matching lockDialog.
        if (isLock) {
            view?.findViewById<TextView>(R.id.btn_positive)?.isEnabled = true
            view?.findViewById<TextView>(R.id.btn_negative)?.isEnabled = true
            view?.findViewById<TextView>(R.id.btn_neutral)?.isEnabled = true
            isCancelable = cacheCancelable
            canceledOnTouchOutside = cacheCanceledOnTouchOutside
            isLock = false
        }
    }

    /**
     * Builds a fresh view from the current fields on each call. A blank title or message is
     * hidden, and a button whose pair is null is hidden; otherwise the button is labelled and
     * given a click handler.
     */
    override fun getLayoutView(): View = LayoutInflater.from(requireContext())
        .inflate(R.layout.dialog_alert, null, false).also { v ->
            if (title.isNullOrBlank()) {
                v.findViewById<TextView>(R.id.txt_dialog_title).visibility = View.GONE
            } else {
                v.findViewById<TextView>(R.id.txt_dialog_title).text = title
                v.findViewById<TextView>(R.id.txt_dialog_title).visibility = View.VISIBLE
            }
            if (message.isNullOrBlank()) {
                v.findViewById<TextView>(R.id.txt_dialog_message).visibility = View.GONE
            } else {
                v.findViewById<TextView>(R.id.txt_dialog_message).text = message
                v.findViewById<TextView>(R.id.txt_dialog_message).visibility = View.VISIBLE
            }

            v.findViewById<TextView>(R.id.btn_positive).apply {
                if (positiveButton == null) {
                    visibility = View.GONE
                } else {
                    text = positiveButton!!.first
                    // The listener receives this fragment as the DialogInterface and the clicked
                    // view's id, e.g. R.id.btn_positive, rather than a DialogInterface.BUTTON_*
                    // constant. Callers that test the which argument must compare it with the view
                    // id.
                    setOnClickListener {
                        positiveButton!!.second.onClick(this@AlertFragment, it.id)
                    }
                    visibility = View.VISIBLE
                }
            }
            v.findViewById<TextView>(R.id.btn_negative).apply {
                if (negativeButton == null) {
                    visibility = View.GONE
                } else {
                    text = negativeButton!!.first
                    setOnClickListener {
                        negativeButton!!.second.onClick(this@AlertFragment, it.id)
                    }
                    visibility = View.VISIBLE
                }
            }
            v.findViewById<TextView>(R.id.btn_neutral).apply {
                if (neutralButton == null) {
                    visibility = View.GONE
                } else {
                    text = neutralButton!!.first
                    setOnClickListener {
                        neutralButton!!.second.onClick(this@AlertFragment, it.id)
                    }
                    visibility = View.VISIBLE
                }
            }
        }

    /**
     * Each setter returns the builder so calls can be chained. The string-resource overloads
     * resolve their text through context at the moment they are called.
     */
    class Builder(private val context: Context) {

        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var cancelable = true
        private var positiveButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
        private var neutralButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
        private var negativeButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null

        fun setTitle(@StringRes resId: Int): Builder = setTitle(context.getString(resId))
        fun setTitle(text: CharSequence): Builder = apply {
            this.title = text
        }

        fun setMessage(@StringRes resId: Int): Builder = setMessage(context.getString(resId))
        fun setMessage(text: CharSequence): Builder = apply {
            this.message = text
        }

        fun setPositiveButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener) =
            setPositiveButton(context.getString(resId), listener)

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener) =
            apply {
                this.positiveButton = text to listener
            }

        fun setNeutralButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener) =
            setNeutralButton(context.getString(resId), listener)

        fun setNeutralButton(text: CharSequence, listener: DialogInterface.OnClickListener) =
            apply {
                this.neutralButton = text to listener
            }


        fun setNegativeButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener) =
            setNegativeButton(context.getString(resId), listener)

        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener) =
            apply {
                this.negativeButton = text to listener
            }

        fun setCancelable(cancelable: Boolean): Builder = apply {
            this.cancelable = cancelable
        }



        /**
         * The new fragment has no view yet, so the title and message setters only store values for
         * later inflation. The touch-outside flag is not copied and keeps its false default.
         */
        fun create(): AlertFragment = AlertFragment().apply {
            this.title = this@Builder.title
            this.message = this@Builder.message
            this.positiveButton = this@Builder.positiveButton
            this.neutralButton = this@Builder.neutralButton
            this.negativeButton = this@Builder.negativeButton
            this.isCancelable = this@Builder.cancelable
            JLog.E("Builder", "apply ${this.title} ${this@Builder.title} ${this.positiveButton?.first}")
        }
    }
}
