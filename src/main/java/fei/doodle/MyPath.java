/*
 * Keeps a freehand stroke as a Path in screen coordinates, extended by each move and shifted as a
 * whole by offset. It draws the stroke at any scale with round joins and caps, widening the stroke
 * by the same factor.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/** The brush's free stroke: a segment for every place the finger moved to. */
class MyPath extends Action {
    Path path;
    int size;

    MyPath(float x, float y, int size, int color) {
        super(color, Doodle.ActionType.Path);
        this.path = new Path();
        this.size = size;
        path.moveTo(x, y);
        // The zero-length segment to the same point lets a tap without movement still draw a round
        // dot.
        path.lineTo(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, 1.0f);
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        Paint p = MyShape.strokePaint(color, size * scale);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The path is copied before scaling, so the stored stroke stays in screen coordinates for
        // later moves. At scale 2 the point (10, 10) is drawn at (20, 20), with a stroke twice as
        // wide.
        Path scaled = new Path(path);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        scaled.transform(m);
        canvas.drawPath(scaled, p);
    }

    @Override
    public void move(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void offset(float dx, float dy) {
        path.offset(dx, dy);
    }
}
