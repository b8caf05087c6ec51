/*
 * Shows a pulsing indicator made of two centred AkitaLoadingImageView rings in two shades of the
 * primary colour. Setup reads the layout's side length, creates both rings from the same
 * attributes and stacks them. startAnim then scales the rings in opposite directions forever,
 * until a later startAnim replaces the set or the view is detached.
 */
package com.wellevia.rhythmlight.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.util.ViewUtil

class AkitaLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr, defStyleRes){

    private val TAG = this.javaClass.simpleName

    private var viewSize = 0f // 控件大小（矩形边长）
    private lateinit var primary: AkitaLoadingImageView // 圆形
    private lateinit var primaryDark: AkitaLoadingImageView // 圆形
    /**
     * Holds the running set so a later startAnim or detachment can cancel it; it is null until the
     * first startAnim.
     */
    private var animatorSet: AnimatorSet? = null

    init {
        initView(attrs, defStyleAttr)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AkitaLoadingView)
        if (array != null) {
            // 控件大小
            viewSize = array.getDimension(0, ViewUtil.dp2px(context, 42f))
            array.recycle()
        }

        // 实例化组件
        primary = AkitaLoadingImageView(context, attrs, defStyleAttr)
        primary.color = ContextCompat.getColor(context, R.color.colorPrimary_50)
        primaryDark = AkitaLoadingImageView(context, attrs, defStyleAttr)
        primaryDark.color = ContextCompat.getColor(context, R.color.colorPrimary_70)

        // 添加到控件
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT)
        // primaryDark is added second and so draws over primary; one params object centres both.
        addView(primary, params)
        addView(primaryDark, params)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super runs first so RelativeLayout measures the children; only this view's own size is
        // then replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps viewSize by it, and UNSPECIFIED keeps
     * viewSize; the height follows the same rules.
     */
    private fun measureWidth(measureSpec: Int): Int {
        // The default comes from ViewUtil.dp2px(context, 42f); toInt drops any fraction.
        var result = viewSize.toInt()
        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        when (mode) {
            View.MeasureSpec.EXACTLY -> result = size
            View.MeasureSpec.AT_MOST -> result = Math.min(result, size)
            View.MeasureSpec.UNSPECIFIED -> {}
        }

        return result
    }

    private fun measureHeight(measureSpec: Int): Int {
        var result = viewSize.toInt()
        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        when (mode) {
            View.MeasureSpec.EXACTLY -> result = size
            View.MeasureSpec.AT_MOST -> result = Math.min(result, size)
            View.MeasureSpec.UNSPECIFIED -> {}
        }

        return result
    }

    /**
     * 开始动画
     */
    fun startAnim() {
        // Cancelling the previous set first keeps its infinite animators from driving the same
        // scale properties alongside the new ones.
        this.animatorSet?.cancel()
        val animatorSet = AnimatorSet()
        this.animatorSet = animatorSet

        // primary grows from 0.3 to 1.0 while primaryDark shrinks from 1.0 to 0.3 on the same
        // timing, so their scales always sum to 1.3; halfway, both are 0.65.
        val objectAnimatorPrimary1 = ObjectAnimator.ofFloat(
            primary, "scaleX", 0.3f, 1.0f)
        objectAnimatorPrimary1.repeatMode = ValueAnimator.REVERSE
        // With REVERSE each repeat plays backwards, bouncing between the two scales.
        objectAnimatorPrimary1.repeatCount = ValueAnimator.INFINITE
        val objectAnimatorPrimary2 = ObjectAnimator.ofFloat(
            primary, "scaleY", 0.3f, 1.0f)
        objectAnimatorPrimary2.repeatMode = ValueAnimator.REVERSE
        objectAnimatorPrimary2.repeatCount = ValueAnimator.INFINITE
        val objectAnimatorPrimaryDark1 = ObjectAnimator.ofFloat(
            primaryDark, "scaleX", 1.0f, 0.3f)
        objectAnimatorPrimaryDark1.repeatMode = ValueAnimator.REVERSE
        objectAnimatorPrimaryDark1.repeatCount = ValueAnimator.INFINITE
        val objectAnimatorPrimaryDark2 = ObjectAnimator.ofFloat(
            primaryDark, "scaleY", 1.0f, 0.3f)
        objectAnimatorPrimaryDark2.repeatMode = ValueAnimator.REVERSE
        objectAnimatorPrimaryDark2.repeatCount = ValueAnimator.INFINITE

        animatorSet.playTogether(objectAnimatorPrimary1, objectAnimatorPrimary2,
            objectAnimatorPrimaryDark1, objectAnimatorPrimaryDark2);
        // The set's duration and interpolator apply to each child animator. Each direction
        // therefore takes 800 ms and a full grow-and-shrink cycle 1600 ms, scaling about each
        // ring's centre.
        animatorSet.duration = 800
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    override fun onDetachedFromWindow() {
        // The infinite animators would otherwise keep running after the view leaves its window;
        // after reattachment, startAnim must be called again.
        animatorSet?.cancel()
        super.onDetachedFromWindow()
    }


}
