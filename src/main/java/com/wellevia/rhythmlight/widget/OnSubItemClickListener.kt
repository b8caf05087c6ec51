/*
 * Adds a callback for a click on a view inside an item, identified by view id.
 */
package com.wellevia.rhythmlight.widget

/**
 * @description: RecycleView适配器中的子项点击监听
 */
interface OnSubItemClickListener<T, S> : OnItemClickListener<T> {
    fun onSubItemClick(viewId: Int, position: Int, item: T?, subItem: S?)
}
