/*
 * Wraps a view supplied by a subclass in an AlertDialog with the app's dialog style, keeps that
 * dialog in mDialog, and exposes its showing state and cancel. In onCreateDialog, getLayoutView
 * builds the content first, and initView runs once mDialog is set.
 */
package com.wellevia.rhythmlight.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.JLog

abstract class JoshuaDialog : DialogFragment(), DialogInterface {
    protected val TAG = javaClass.simpleName

    protected var mDialog: AlertDialog? = null

    /**
     * This stays false until onCreateDialog has built the dialog.
     */
    val isShowing: Boolean
        get() = mDialog?.isShowing ?: false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        JLog.E(TAG, "onCreateDialog")
        return AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                .setView(getLayoutView())
                .create().also {
                    it.setCanceledOnTouchOutside(canceledOnTouchOutside())
                    mDialog = it
                    // This is called after mDialog is assigned, so subclasses can reach the dialog
                    // here.
                    initView()
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun cancel() {
        JLog.E(TAG, "cancel")
        // This does nothing if the dialog has not been created yet.
        mDialog?.cancel()
    }

    open fun canceledOnTouchOutside(): Boolean = false

    protected abstract fun getLayoutView(): View

    protected open fun initView() {}
}
