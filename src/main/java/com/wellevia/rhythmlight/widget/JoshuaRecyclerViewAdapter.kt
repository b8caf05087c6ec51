package com.wellevia.rhythmlight.widget

import androidx.recyclerview.widget.RecyclerView

abstract class JoshuaRecyclerViewAdapter<VH : RecyclerView.ViewHolder, T> :
    RecyclerView.Adapter<VH>() {
    protected val TAG = this::class.java.simpleName

    /**
     * Shared item click callback for type T, null until assigned.
     */
    var onItemClickListener: OnItemClickListener<T>? = null
}
