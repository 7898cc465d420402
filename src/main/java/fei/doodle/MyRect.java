/*
 * Draws a rectangle spanned by the point where the finger went down and its current point. The
 * second constructor lets subclasses pass their own action type.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The rectangle with start and stop at opposite corners. */
class MyRect extends MyShape {
    MyRect(float x, float y, int size, int color) {
        super(x, y, size, color, Doodle.ActionType.Rect);
    }

    MyRect(float x, float y, int size, int color, Doodle.ActionType type) {
        super(x, y, size, color, type);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        // Min and max put the corners in order, so dragging up or left still works: start (50, 80)
        // and stop (20, 30) draw from (20, 30) to (50, 80).
        canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), paint);
    }
}
