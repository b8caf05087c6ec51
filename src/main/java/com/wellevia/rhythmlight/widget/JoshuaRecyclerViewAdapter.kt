/*
 * Base RecyclerView adapter holding one optional item click listener, which Java code can reach as
 * a public field or through the getter and setter.
 */
package com.wellevia.rhythmlight.widget

import androidx.recyclerview.widget.RecyclerView

abstract class JoshuaRecyclerViewAdapter<VH : RecyclerView.ViewHolder, T> :
    RecyclerView.Adapter<VH>() {
    protected val TAG = this::class.java.simpleName

    @JvmField
    var onItemClickListener: OnItemClickListener<T>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<T>?) {
        onItemClickListener = listener
    }

    fun getOnItemClickListener() = onItemClickListener
}
