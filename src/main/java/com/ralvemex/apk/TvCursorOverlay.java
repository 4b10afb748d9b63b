/*
 * Draws a white, blue-ringed circular cursor with a drop shadow over other views, at a position
 * the caller sets. setCursorCenter moves it and requests a redraw, while setCursorVisible and
 * toggleVisibility hide or show both the drawing and the view itself. Until a position is set,
 * onDraw places the cursor at the view's center and keeps that position. The view never takes
 * focus or consumes touches, so input reaches the views beneath it.
 */
package com.ralvemex.apk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lightweight circular cursor overlay for TV mode with shadow for better visibility.
 * Visual only; it never consumes touches.
 */
public class TvCursorOverlay extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Negative values mean unset, and onDraw then replaces them with the center, so a 1920x1080
     * view gives 960,540.
     */
    private float cx = -1f;
    private float cy = -1f;
    private int radiusPx;

    private boolean visible = true;

    public TvCursorOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);

        radiusPx = dp(10);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.WHITE);

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        ring.setColor(0xFF2196F3); // Accent blue

        try { setLayerType(LAYER_TYPE_HARDWARE, null); } catch (Throwable ignore) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!visible) return;

        // Default to center if unset
        if (cx < 0 || cy < 0) {
            cx = getWidth() / 2f;
            cy = getHeight() / 2f;
        }

        // Shadow for better visibility over dark areas
        fill.setShadowLayer(dp(4), 0, dp(2), 0x66000000);
        // Switches to a software layer while the shadowed fill is drawn, then returns to hardware
        // after both circles.
        setLayerType(LAYER_TYPE_SOFTWARE, fill);
        canvas.drawCircle(cx, cy, radiusPx, fill);

        // Crisp ring
        canvas.drawCircle(cx, cy, radiusPx, ring);

        // Restore hardware layer
        try { setLayerType(LAYER_TYPE_HARDWARE, null); } catch (Throwable ignore) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false; // Overlay does not consume touches
    }

    public void setCursorCenter(float x, float y) {
        cx = x;
        cy = y;
        invalidate();
    }

    public float getCursorX() { return cx; }
    public float getCursorY() { return cy; }
    public int getRadiusPx() { return radiusPx; }

    public void setCursorVisible(boolean show) {
        visible = show;
        setVisibility(show ? VISIBLE : GONE);
        invalidate();
    }

    public boolean isCursorVisible() { return visible; }

    public void toggleVisibility() {
        setCursorVisible(!visible);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest: 10dp at density 2.75 gives 27.5 + 0.5,
     * truncated to 28.
     */
    private int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
