/*
 * Shows app toasts through one shared Toast and one inflated toast_normal view, both created on
 * first use from the application context and reused afterwards. Each call resets gravity, duration
 * and text, then returns the toast without showing it.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.wellevia.rhythmlight.R

/**
 * @description: Toast弹框
 */
object JoshuaToast {
    private var toast: Toast? = null
    private var normalView: View? = null

    fun toast(context: Context, textId: Int, duration: Int): Toast {
        return toast(context, context.getString(textId), duration)
    }

    fun toast(context: Context, text: String?, duration: Int): Toast {
        if (null == toast) {
            toast = Toast(context.applicationContext)
        }
        // Anchored at bottom centre and raised 320 px from the bottom edge.
        toast!!.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 320)
        toast!!.duration = duration

        // normal就是整个toast的xml布局，inflate
        if (null == normalView) {
            // Inflated once, with the application's context.
            normalView = LayoutInflater.from(context.applicationContext).inflate(R.layout.toast_normal, null)
        }

        // 找到相对应的id，并设置信息
        normalView!!.findViewById<TextView>(R.id.txt_toast).setText(text)

        // 使用自定义的toast
        toast!!.setView(normalView)
        return toast!!
    }
}
