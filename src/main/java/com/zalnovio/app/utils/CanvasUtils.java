package com.zalnovio.app.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasUtils {
    /**
     * Draws lines leading one to another to make a continuous line.
     *
     * @param canvas       the Canvas to draw into
     * @param pts          an array of points to draw the continuous lines between
     * @param paint        the Paint to be used to draw the lines
     */
    public static void drawContinuousLines(Canvas canvas, float[] pts, Paint paint) {
        // pts holds x,y pairs. Fewer than two entries, or an odd length, throws
        // ArrayIndexOutOfBoundsException, and a single point draws nothing.
        float lastX = pts[0];
        float lastY = pts[1];
        for (int i = 2; i < pts.length; i += 2) {
            canvas.drawLine(lastX, lastY, pts[i], pts[i + 1], paint);
            lastX = pts[i];
            lastY = pts[i + 1];
        }
    }
}
