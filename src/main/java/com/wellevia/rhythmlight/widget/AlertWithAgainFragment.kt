/*
 * Shows a dialog with an optional title, an optional message and up to three labelled buttons,
 * inflated from dialog_alert_with_again_box. The nested Builder collects texts and listeners,
 * exposes them through getters, and create() copies them through those getters into a new
 * fragment. getLayoutView then reads the copied fields to hide blank texts and absent buttons and
 * to set click handlers. Once the dialog exists, later title or message changes go to mDialog
 * instead of the inflated text views.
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
 * 弹出窗口：标题、内容、确定、取消、不再提示
 *
 */
class AlertWithAgainFragment: JoshuaDialog() {
    /**
     * Chainable setters fill the fields, and the getters let create and other callers read them
     * back. Resource overloads look up their text through context when called.
     */
    class Builder (private val context: Context) {

        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var cancelable = true
        private var positiveButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
        private var neutralButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
        private var negativeButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null

        fun getContext(): Context = context
        fun getTitle(): CharSequence? = title
        fun getMessage() = message
        fun getCancelable() = cancelable
        fun getPositiveButton() = positiveButton
        fun getNeutralButton() = neutralButton
        fun getNegativeButton() = negativeButton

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
         * The fragment created here has no dialog yet, so the title and message setters only store
         * values for getLayoutView. The touch-outside flag is not copied and stays false.
         */
        fun create(): AlertWithAgainFragment  {
            JLog.E("Builder", "create ${this.title} ${message} ${this.positiveButton?.first}")
            return AlertWithAgainFragment().apply {
                this.title = getTitle()
                this.message = getMessage()
                this.positiveButton = getPositiveButton()
                this.neutralButton = getNeutralButton()
                this.negativeButton = getNegativeButton()
                this.isCancelable = getCancelable()
                JLog.E("Builder", "apply ${this.title} ${this@Builder.title} ${this.positiveButton?.first}")
            }
        }
    }

    /**
     * Label and listener per button, assigned only by Builder.create. getLayoutView hides a button
     * whose pair is null.
     */
    private var positiveButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
    private var neutralButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null
    private var negativeButton: Pair<CharSequence, DialogInterface.OnClickListener>? = null

    /**
     * When mDialog exists, the value goes to mDialog.setTitle rather than to the title view that
     * getLayoutView inflated. Before that it is only stored.
     */
    var title: CharSequence? = null
        set(value) {
            field = value
            mDialog?.setTitle(value)
        }

    /**
     * Same as title, but the value goes through mDialog.setMessage.
     */
    var message: CharSequence? = null
        set(value) {
            field = value
            mDialog?.setMessage(value)
        }

    /**
     * Reads the fields when inflating. A blank title or message hides its view, and a null button
     * pair hides that button; otherwise the button is labelled and wired.
     */
    override fun getLayoutView(): View = LayoutInflater.from(requireContext())
        .inflate(R.layout.dialog_alert_with_again_box, null, false).also {v ->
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
                    // Clicks pass mDialog, not the fragment, as the DialogInterface. The which
                    // value is the clicked view id, e.g. R.id.btn_positive, not a BUTTON_*
                    // constant.
                    setOnClickListener {
                        positiveButton!!.second.onClick(mDialog, it.id)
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
                        negativeButton!!.second.onClick(mDialog, it.id)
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
                        neutralButton!!.second.onClick(mDialog, it.id)
                    }
                    visibility = View.VISIBLE
                }
            }
    }

    /**
     * Public and false by default. Builder never sets it, so it changes only when assigned
     * directly.
     */
    var canceledOnTouchOutside = false

    override fun canceledOnTouchOutside(): Boolean {
        return canceledOnTouchOutside
    }

}
