package com.wellevia.rhythmlight.widget

import android.view.View.MeasureSpec
import com.wellevia.rhythmlight.AppTest
import com.wellevia.rhythmlight.util.ViewUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AkitaLoadingViewTest : AppTest() {
    @Test
    fun unspecifiedSpecKeepsTheDefaultSize() {
        // As in a scrolling list, which measures its children with UNSPECIFIED.
        val context = RuntimeEnvironment.getApplication()
        val size = ViewUtil.dp2px(context, 42f).toInt()
        val spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        for (view in listOf(AkitaLoadingView(context), AkitaLoadingImageView(context))) {
            view.measure(spec, spec)
            assertEquals(size, view.measuredWidth)
            assertEquals(size, view.measuredHeight)
        }
    }
}
