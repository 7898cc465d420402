/*
 * Draws a straight segment from where the finger went down to where it is now, in the shape's
 * colour and stroke width.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

class MyLine extends MyShape {
    MyLine(float x, float y, int size, int color) {
        super(x, y, size, color, Doodle.ActionType.Line);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
