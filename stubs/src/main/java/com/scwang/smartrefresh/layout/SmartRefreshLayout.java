// Stand-in replacement written for this project for the SmartRefreshLayout library
// (com.scwang.smartrefresh): a plain container that lays its content child out full size. It
// creates a header and footer from the default creators but has no pull gestures; the header and
// footer sit just outside its bounds and are only VISIBLE while refresh / load-more is enabled.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;

/**
 * One static pair of creators serves every instance; onFinishInflate adds the views they make as
 * children, content() takes the first other child, and measuring and layout fit that child to the
 * padded area while header and footer hang just above and below it.
 */
public class SmartRefreshLayout extends ViewGroup {
    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private View header;
    private View footer;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Defaults are added only here, so a layout built in code rather than inflated gets no
        // header or footer, whereas the library adds them when the view is attached to a window.
        if (header == null && headerCreator != null) {
            header = headerCreator.createRefreshHeader(getContext(), this);
            if (header != null) addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (footer == null && footerCreator != null) {
            footer = footerCreator.createRefreshFooter(getContext(), this);
            if (footer != null) addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        updateVisibility();
    }

    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        updateVisibility();
    }

    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        updateVisibility();
    }

    private void updateVisibility() {
        if (header != null) header.setVisibility(enableRefresh ? VISIBLE : GONE);
        if (footer != null) footer.setVisibility(enableLoadMore ? VISIBLE : GONE);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c != header && c != footer) return c;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = content();
        int w = 0, h = 0;
        if (content != null && content.getVisibility() != GONE) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            w = content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            h = content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        w = resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec);
        h = resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(w, h);
        int innerW = Math.max(0, w - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(0, h - getPaddingTop() - getPaddingBottom());
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        }
        int exactW = MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY);
        int anyH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (header != null) header.measure(exactW, anyH);
        if (footer != null) footer.measure(exactW, anyH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int right = r - l - getPaddingRight(), bottom = b - t - getPaddingBottom();
        View content = content();
        if (content != null) content.layout(left, top, right, bottom);
        // Header and footer stay just outside the bounds (there is no pull gesture to reveal them).
        if (header != null) header.layout(left, top - header.getMeasuredHeight(), right, top);
        if (footer != null) footer.layout(left, bottom, right, bottom + footer.getMeasuredHeight());
    }
}
