package com.wellevia.rhythmlight.widget

import android.view.View

/**
 *@description: RecycleView适配器中的子项选中监听
 */
interface OnItemClickSelectListener<T> : OnItemClickListener<T> {

    /**
     * @description: 子项被选中
     * @param   view  被点击的View
     * @param   position  适配器位置
     * @param   item  适配器数据源
     * @param   isSelect  选中状态
     */
    fun onItemSelected(view: View, position: Int, item: T, isSelect: Boolean)
}
