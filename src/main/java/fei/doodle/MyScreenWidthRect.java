package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The cut: a band across the whole screen width, from startY to stopY. It is drawn see-through on
 * the screen so that the user sees the rows that will go; Doodle.doDraw removes those rows
 * instead of drawing it.
 */
class MyScreenWidthRect extends MyRect {
    MyScreenWidthRect(float x, float y, int size, int color, int screenWidth) {
        super(0, y, size, color, Doodle.ActionType.ScreenWidthRect);
        this.stopX = screenWidth;
    }

    @Override
    public void move(float x, float y) {
        stopY = y;
    }

    @Override
    void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(96);
        super.drawShape(canvas, paint, x1, y1, x2, y2);
    }
}
