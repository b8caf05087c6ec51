/*
 * Builds PopupWindow instances around a given content view. The createPop overloads fill in
 * WRAP_CONTENT sizes and the bgAlpha default and pass a new PopupWindow to initPopup. initPopup
 * sets the content, size, focusability and a transparent background, and installs a dismiss
 * listener; callers can also use it to configure a PopupWindow they already made.
 */
package com.wellevia.rhythmlight.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

class PopupUtil {

    companion object {
        /** 弹窗背景不透明度 */
        const val bgAlpha = 0.4f

        /**
         * 创建PopupWindow
         */
        fun createPop(context: Context?, rootView: View, width: Int, height: Int, bgAlpha: Float): PopupWindow {
            // The popup is created from the same context that the dismiss listener later casts to
            // Activity.
            return initPopup(context, PopupWindow(context), rootView, width, height, bgAlpha)
        }

        /**
         * 创建PopupWindow
         */
        fun createPop(context: Context?, rootView: View, width: Int, height: Int): PopupWindow {
            return createPop(context, rootView, width, height, bgAlpha)
        }

        /**
         * 创建PopupWindow
         */
        fun createPop(context: Context?, rootView: View): PopupWindow {
            return createPop(context, rootView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                bgAlpha
            )
        }

        /**
         * 初始化PopupWindow
         */
        fun initPopup(context: Context?, popupWindow: PopupWindow, rootView: View,
                      width: Int, height: Int, bgAlpha: Float): PopupWindow {
            popupWindow.contentView = rootView
            popupWindow.width = width
            popupWindow.height = height
            popupWindow.isFocusable = false
            // A fully transparent colour, so only rootView's own drawing shows.
            popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
            // This runs on every dismissal. By then, context must be a non-null Activity, or the
            // cast or the !! throws inside the listener.
            popupWindow.setOnDismissListener {
                // 恢复背景不透明度
                ViewUtil.setBackgroundAlpha((context as Activity?)!!, 1.0f)
            }
            return popupWindow
        }

        /**
         * 初始化PopupWindow
         */
        fun initPopup(context: Context?, popupWindow: PopupWindow,
                      rootView: View, width: Int, height: Int): PopupWindow {
            return initPopup(context, popupWindow, rootView, width, height, bgAlpha)
        }
    }
}
