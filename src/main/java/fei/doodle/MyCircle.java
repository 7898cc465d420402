/*
 * Draws a circle centred where the finger went down, with the distance to the finger's current
 * place as radius. The second constructor lets a subclass pass its own action type.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The circle around start whose edge passes through stop. */
class MyCircle extends MyShape {
    MyCircle(float x, float y, int size, int color) {
        super(x, y, size, color, Doodle.ActionType.Circle);
    }

    MyCircle(float x, float y, int size, int color, Doodle.ActionType type) {
        super(x, y, size, color, type);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        // Start (10, 10) and stop (13, 14) give a radius of 5.
        canvas.drawCircle(x1, y1, (float) Math.hypot(x2 - x1, y2 - y1), paint);
    }
}
