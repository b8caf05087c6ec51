// Stand-in replacement written for this project for the SmartRefreshLayout library
// (com.scwang.smartrefresh): a refresh header view that just draws a small water-drop circle.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class WaterDropHeader extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int heightPx;

    public WaterDropHeader(Context context) {
        super(context);
        paint.setColor(0xFFBBBBBB);
        heightPx = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(heightPx, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 5f, paint);
    }
}
