/*
 * A text action that draws a string, split into lines, from a start position, either as stored or
 * scaled by fixScale; move records a stop point and offset shifts start and stop together.
 */
package fei.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class MyText extends Action {
    float startX;
    float startY;
    float stopX;
    float stopY;
    String str;
    int size;

    MyText(float startX, float startY, int size, int color, String str) {
        super(color, Doodle.ActionType.Text);
        this.startX = startX;
        this.startY = startY;
        this.stopX = startX;
        this.stopY = startY;
        this.size = size;
        this.str = str;
    }

    /**
     * Leaves str unset and size 0, so str has to be assigned before either draw is called, since
     * both split it.
     */
    MyText() {
        super(Color.BLACK, Doodle.ActionType.Text);
        this.startX = 0;
        this.startY = 0;
        this.stopX = 0;
        this.stopY = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setTextSize(size);
        // Each line is drawn one text size below the previous, with startY as the first baseline;
        // for size 40 and three lines the baselines are startY, startY + 40 and startY + 80.
        String[] newStr = str.split("\n");
        for (int i = 0; i < newStr.length; i++)
            canvas.drawText(newStr[i], startX, startY + size * i, p);
    }

    @Override
    public void draw(Canvas canvas, float fixScale) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        // Text size and both coordinates are scaled by the same factor, so the block keeps its
        // layout at the new scale.
        p.setTextSize(size * fixScale);
        String[] newStr = str.split("\n");
        for (int i = 0; i < newStr.length; i++)
            canvas.drawText(newStr[i], startX * fixScale, (startY + size * i) * fixScale, p);
    }

    @Override
    public void move(float stopX, float stopY) {
        this.stopX = stopX;
        this.stopY = stopY;
    }

    @Override
    public void offset(float offsetX, float offsetY) {
        this.startX = startX + offsetX;
        this.startY = startY + offsetY;
        this.stopX = stopX + offsetX;
        this.stopY = stopY + offsetY;
    }
}
