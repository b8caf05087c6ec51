/*
 * Gives a RelativeLayout the same Checkable behaviour as the LinearLayout variant: setChecked
 * stores the state and pushes it to each direct Checkable child, and toggle flips it through
 * setChecked. Every constructor ends in the four-argument one, which calls the subclass's
 * initView.
 */
package com.wellevia.rhythmlight.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.core.view.children

abstract class CheckableRelativeLayout : RelativeLayout, Checkable {
    /**
     * This is protected, so a subclass can write it directly, but doing so skips the push to
     * children that setChecked performs.
     */
    protected var mChecked = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Subclass property initializers have not run yet at this point, so initView must not rely
        // on them.
        initView(attrs, defStyleAttr)
    }

    override fun setChecked(checked: Boolean) {
        // When the value is unchanged nothing happens, not even re-syncing children.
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
