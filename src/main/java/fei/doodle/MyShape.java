package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A shape drawn from where the finger went down (start) to where it is now (stop), in screen
 * coordinates, with stroke width size. Subclasses say what is drawn between the two points.
 */
abstract class MyShape extends Action {
    float startX;
    float startY;
    float stopX;
    float stopY;
    int size;

    MyShape(float x, float y, int size, int color, Doodle.ActionType type) {
        super(color, type);
        this.startX = x;
        this.startY = y;
        this.stopX = x;
        this.stopY = y;
        this.size = size;
    }

    /** Draws the shape between (x1, y1) and (x2, y2) with a paint in its colour and size. */
    abstract void drawShape(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2);

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, 1.0f);
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        drawShape(canvas, strokePaint(color, size * scale), startX * scale, startY * scale, stopX * scale, stopY * scale);
    }

    /** An anti-aliased stroke in color, width wide. */
    static Paint strokePaint(int color, float width) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        return p;
    }

    @Override
    public void move(float x, float y) {
        stopX = x;
        stopY = y;
    }

    @Override
    public void offset(float dx, float dy) {
        startX += dx;
        startY += dy;
        stopX += dx;
        stopY += dy;
    }
}
