package com.wellevia.rhythmlight.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses fill itemView for one item of type T at an adapter position.
 */
abstract class JoshuaRecycerViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    protected val TAG = this::class.java.simpleName

    /**
     * @description: 绑定数据
     * @param   data  数据源
     * @param   position  适配器位置
     */
    internal abstract fun bindData(data: T, position: Int)
}
