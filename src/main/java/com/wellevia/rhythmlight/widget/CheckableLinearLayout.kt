/*
 * Implements Checkable on a LinearLayout and copies its checked state onto each direct child that
 * is itself Checkable, so checking the row also checks a check box or radio button inside it.
 * toggle and the isChecked property both go through setChecked, and every constructor ends in the
 * four-argument one, which calls the subclass's initView.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout
import androidx.core.view.children

abstract class CheckableLinearLayout : LinearLayout, Checkable {

    private var mChecked = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // This runs from the base constructor, so a subclass's own property initializers have not
        // run yet when initView is called.
        initView(attrs, defStyleAttr)
    }

    override fun setChecked(checked: Boolean) {
        // Returning when the state is unchanged means children are not re-synced, so a child
        // changed on its own keeps its state until the parent's state actually flips.
        if (mChecked == checked) {
            return
        }
        mChecked = checked

        for (view in children) {
            if (view is Checkable) {
                view.isChecked = mChecked
            }
        }
    }

    override fun isChecked() = mChecked

    override fun toggle() {
        isChecked = !mChecked
    }

    abstract fun initView(attrs: AttributeSet?, defStyleAttr: Int)
}
