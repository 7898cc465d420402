/*
 * A single colored point action, drawn at its own coordinates or scaled by fixScale; offset shifts
 * it while move leaves it unchanged.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

class MyPoint extends Action {
    public float x, y;

    MyPoint(float x, float y, int color) {
        super(color, Doodle.ActionType.Point);
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas) {
        // A new default Paint has stroke width 0, so the point is drawn as a one-pixel hairline.
        Paint p = new Paint();
        p.setColor(color);
        canvas.drawPoint(x, y, p);
    }

    @Override
    public void draw(Canvas canvas, float fixScale) {
        Paint p = new Paint();
        p.setColor(color);
        canvas.drawPoint(x * fixScale, y * fixScale, p);
    }

    @Override
    public void move(float newX, float newY) {

    }

    @Override
    public void offset(float offsetX, float offsetY) {
        x += offsetX;
        y += offsetY;
    }
}
