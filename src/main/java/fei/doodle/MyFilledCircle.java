/*
 * Paints MyCircle's circle solid by switching the paint to fill before the parent draws it,
 * keeping its colour.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

class MyFilledCircle extends MyCircle {
    MyFilledCircle(float x, float y, int size, int color) {
        super(x, y, size, color, Doodle.ActionType.FilledCircle);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        // Changing the style here affects no other shape, because MyShape.draw builds a new paint
        // on each call.
        paint.setStyle(Paint.Style.FILL);
        super.drawShape(canvas, paint, x1, y1, x2, y2);
    }
}
