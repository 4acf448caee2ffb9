/*
 * Draws a translucent dark mask around the capture frame. It covers a full-width band at the top
 * and, below that band, a strip on each side. The central area from the top margin down to the
 * bottom edge stays uncovered, which marks where the receipt should be. The margins come from
 * dimension resources, and the bands are recomputed from the view's drawing rectangle on every
 * draw.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalnovio.app.R;

/**
 * This source draw the overlay for the receipt scan flow.
 */

public class LPReceiptScanOverlay extends View{
    /**
     * 204 out of 255 makes the mask 80% opaque.
     */
    private static final int OVERLAY_ALPHA = 204;
    public static final String COLOR_STRING = "#2c2c39";
    private int mMarginHorizontal;
    private int mMarginTop;
    private Rect mRect = new Rect();
    private Paint mPaint;
    
    public LPReceiptScanOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor(COLOR_STRING));
        mPaint.setAlpha(OVERLAY_ALPHA);
        // Dimensions are converted to pixels and truncated to int.
        mMarginHorizontal = (int) (getResources().getDimension(R.dimen.receipt_capture_preview_margin_horizontal));
        mMarginTop = (int) (getResources().getDimension(R.dimen.receipt_capture_preview_margin_top));
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // For example, a 1080×1920 view with a 60-pixel side margin and a 200-pixel top margin
        // masks rows 0–200 across the full width, then x 0–60 and x 1020–1080 down to the bottom.
        getDrawingRect(mRect);
        int left = mRect.left;
        int top = mRect.top;
        int right = mRect.right;
        int bottom = mRect.bottom;

        int leftOverlay = left + mMarginHorizontal;
        int topOverlay = top + mMarginTop;
        int rightOverlay = right - mMarginHorizontal;
        
        canvas.drawRect(left, top, right, topOverlay, mPaint);
        canvas.drawRect(left, topOverlay, leftOverlay, bottom , mPaint);
        canvas.drawRect(rightOverlay, topOverlay, right, bottom, mPaint);
    }
}
