package com.wellevia.rhythmlight.widget

import android.view.View

/**
 * @description: RecycleView适配器中的子项点击监听
 */
interface OnItemClickListener3<T>:OnItemClickListener<T>,View.OnCreateContextMenuListener {
}
