// Stand-in replacement written for this project for the Android-PickerView/WheelView library
// (com.contrarywind): a vertical picker wheel that draws its adapter's items around the current
// one, is dragged vertically, snaps to the nearest item on release and reports it to a listener.
package com.contrarywind.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * Keeps the centred index in current and the drag in a pixel offset; onDraw puts each row at
 * centreY plus i row heights plus offset, and on release snapTo animates offset to a whole number
 * of rows before settle folds it into current and calls the listener. Rows are drawn flat, and a
 * release only snaps, unlike the library's wheel, which draws rows on a curve and keeps scrolling
 * after a fling.
 */
public class WheelView extends View {
    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean cyclic = true;
    private boolean alphaGradient;
    private int visibleCount = 5;
    private int gravity = Gravity.CENTER;
    private int colorCenter = 0xFF2A2A2A;
    private int colorOut = 0xFFA8A8A8;
    private int dividerColor = 0xFFD5D5D5;
    private float lineSpacing = 1.6f;
    private int current;
    private float offset;          // drag offset in pixels; positive moves earlier items to the centre
    private float downY, lastY;
    private ValueAnimator snapAnimator;
    private final int touchSlop;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTextSize(20f);
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        cancelSnap();
        this.adapter = adapter;
        offset = 0;
        if (count() > 0) current = normalize(current);
        requestLayout();
        invalidate();
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return adapter;
    }

    /** Sets the centred item without calling the listener. */
    public void setCurrentItem(int index) {
        cancelSnap();
        offset = 0;
        current = count() > 0 ? normalize(index) : index;
        invalidate();
    }

    public int getCurrentItem() {
        return current;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setItemsVisibleCount(int count) {
        visibleCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setTextColorCenter(int color) {
        colorCenter = color;
        invalidate();
    }

    public void setTextColorOut(int color) {
        colorOut = color;
        invalidate();
    }

    /** Text size in sp. */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacing = Math.max(1f, multiplier);
        requestLayout();
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    /** Horizontal text alignment (Gravity.CENTER, LEFT/START or RIGHT/END). */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    /** Fades the non-centre items the further they are from the centre. */
    public void setAlphaGradient(boolean alphaGradient) {
        this.alphaGradient = alphaGradient;
        invalidate();
    }

    /** Kept for callers; has no effect on this replacement. */
    public void setIsOptions(boolean options) {
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int normalize(int index) {
        int n = count();
        if (n <= 0) return 0;
        return cyclic ? ((index % n) + n) % n : Math.max(0, Math.min(n - 1, index));
    }

    private float itemHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // A row is at least the text size high, also where a renderer reports no font metrics.
        return Math.max(fm.descent - fm.ascent, paint.getTextSize()) * lineSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxW = 0;
        for (int i = 0; i < count(); i++) {
            maxW = Math.max(maxW, paint.measureText(String.valueOf(adapter.getItem(i))));
        }
        int w = (int) Math.ceil(maxW) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(itemHeight() * visibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float itemH = itemHeight();
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (Color.alpha(dividerColor) != 0) {
            paint.setColor(dividerColor);
            canvas.drawLine(0, centreY - itemH / 2, getWidth(), centreY - itemH / 2, paint);
            canvas.drawLine(0, centreY + itemH / 2, getWidth(), centreY + itemH / 2, paint);
        }
        if (n == 0 || itemH <= 0) return;

        int hg = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x;
        if (hg == Gravity.LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (hg == Gravity.RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        float halfH = Math.max(1f, getHeight() / 2f);
        int shift = Math.round(offset / itemH);      // whole items moved by the drag
        int range = visibleCount / 2 + 2;
        for (int i = -shift - range; i <= -shift + range; i++) {
            int idx = current + i;
            if (cyclic) idx = normalize(idx);
            else if (idx < 0 || idx >= n) continue;
            float y = centreY + i * itemH + offset;
            if (y < -itemH || y > getHeight() + itemH) continue;
            float dist = Math.abs(y - centreY);
            int color = dist < itemH / 2 ? colorCenter : colorOut;
            if (alphaGradient && dist >= itemH / 2) {
                float f = Math.max(0.1f, 1f - dist / halfH);
                color = Color.argb((int) (Color.alpha(color) * f), Color.red(color),
                        Color.green(color), Color.blue(color));
            }
            paint.setColor(color);
            canvas.drawText(String.valueOf(adapter.getItem(idx)), x, y + baselineShift, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = count();
        float itemH = itemHeight();
        if (n == 0 || itemH <= 0 || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelSnap();
                downY = lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                if (!cyclic) {
                    offset = Math.max((current - (n - 1)) * itemH, Math.min(current * itemH, offset));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int target;
                if (Math.abs(event.getY() - downY) < touchSlop && Math.abs(offset) < touchSlop
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap on a neighbouring row moves that row to the centre.
                    float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    target = current + Math.round((event.getY() - centreY) / itemH);
                } else {
                    target = current - Math.round(offset / itemH);
                }
                if (!cyclic) target = normalize(target);
                snapTo(target, itemH);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void snapTo(final int target, float itemH) {
        float end = (current - target) * itemH;
        snapAnimator = ValueAnimator.ofFloat(offset, end);
        snapAnimator.setDuration(150);
        snapAnimator.addUpdateListener(a -> {
            offset = (Float) a.getAnimatedValue();
            invalidate();
        });
        snapAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                snapAnimator = null;
                settle(target);
            }
        });
        snapAnimator.start();
    }

    /** Ends a running snap at once, settling on its target. */
    private void cancelSnap() {
        if (snapAnimator != null) snapAnimator.end();
    }

    private void settle(int target) {
        int old = current;
        offset = 0;
        current = normalize(target);
        invalidate();
        if (current != old && listener != null) listener.onItemSelected(current);
    }
}
