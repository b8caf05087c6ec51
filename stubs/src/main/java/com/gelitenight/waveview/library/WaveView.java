// Stand-in replacement written for this project for the WaveView library
// (com.gelitenight.waveview): draws two sine waves (behind and front colour) filled up from a
// water level, clipped to a square or circle; shift, level and amplitude are animatable floats.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    public enum ShapeType { CIRCLE, SQUARE }

    private ShapeType shapeType = ShapeType.CIRCLE;
    private boolean showWave;
    private float waveShiftRatio = 0f;
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;
    private int behindColor = 0x2828AE6E;
    private int frontColor = 0x3C28AE6E;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public ShapeType getShapeType() { return shapeType; }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType == null ? ShapeType.CIRCLE : shapeType;
        invalidate();
    }

    /** Colours of the back and front waves; safe to call before layout. */
    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindColor = behindWaveColor;
        frontColor = frontWaveColor;
        invalidate();
    }

    public boolean isShowWave() { return showWave; }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /** Horizontal shift of the waves as a fraction of the view width (0..1 is one period). */
    public float getWaveShiftRatio() { return waveShiftRatio; }

    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    /** Water height as a fraction of the view height, measured from the bottom. */
    public float getWaterLevelRatio() { return waterLevelRatio; }

    public void setWaterLevelRatio(float ratio) {
        waterLevelRatio = ratio;
        invalidate();
    }

    /** Wave amplitude as a fraction of the view height. */
    public float getAmplitudeRatio() { return amplitudeRatio; }

    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!showWave || w <= 0 || h <= 0) return;
        canvas.save();
        clipPath.reset();
        if (shapeType == ShapeType.CIRCLE) {
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else {
            clipPath.addRect(0, 0, w, h, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
        // The back wave runs a quarter period ahead of the front one.
        drawWave(canvas, w, h, waveShiftRatio + 0.25f, behindColor);
        drawWave(canvas, w, h, waveShiftRatio, frontColor);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, int w, int h, float shift, int color) {
        float level = h * (1f - waterLevelRatio);
        float amplitude = h * amplitudeRatio;
        wavePath.reset();
        wavePath.moveTo(0, h);
        int step = Math.max(1, w / 64);
        for (int x = 0; x <= w + step; x += step) {
            double angle = 2 * Math.PI * ((double) x / w - shift);
            wavePath.lineTo(x, level + amplitude * (float) Math.sin(angle));
        }
        wavePath.lineTo(w + step, h);
        wavePath.close();
        paint.setColor(color);
        canvas.drawPath(wavePath, paint);
    }
}
