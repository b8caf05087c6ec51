/*
 * Checks that AkitaLoadingImageView keeps a 42 dp height when measured with no size limit.
 */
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
        val view = AkitaLoadingImageView(context)
        val spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        // dp2px gives a float; toInt truncates it to whole pixels for the expected height.
        assertEquals(ViewUtil.dp2px(context, 42f).toInt(), view.measuredHeight)
    }
}
