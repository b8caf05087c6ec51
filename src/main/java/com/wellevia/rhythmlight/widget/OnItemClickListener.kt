package com.wellevia.rhythmlight.widget

import android.view.View

/**
 *@description: RecycleView适配器中的子项点击监听
 */
interface OnItemClickListener<T> {
    /**
     * @description: 子项被点击
     * @param   view  被点击的View
     * @param   position  适配器位置
     * @param   item  适配器数据源
     */
    fun onItemClick(view: View, position: Int, item: T?)

    /**
     * @description: 子项被长按点击
     * @param   view  被点击的View
     * @param   position  适配器位置
     * @param   item  适配器数据源
     */
    fun onItemLongClick(view: View, position: Int, item: T?): Boolean {
        // The default returns false, reporting the long press as unhandled, so override it only
        // when needed.
        return false
    }
}
