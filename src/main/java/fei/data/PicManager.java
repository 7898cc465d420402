package fei.data;

import android.graphics.Bitmap;

/**
 * One picture of the list: its file, its size, how it is turned and scaled for the merge, and its
 * thumbnail for the grid.
 */
public class PicManager {
    private String bitmapPath;
    private int bitmapOriginalWidth;
    private int bitmapOriginalHeight;
    private int rotationDegree = 0;
    private float scale = 1.0f;
    private Bitmap bitmapForDisplay;

    public PicManager(String path, int width, int height, Bitmap forDisplay) {
        bitmapPath = path;
        setBitmapOriginalSize(width, height);
        bitmapForDisplay = forDisplay;
    }

    public String getBitmapPath() {
        return bitmapPath;
    }

    public void setBitmapPath(String path) {
        bitmapPath = path;
    }

    public void setBitmapOriginalSize(int width, int height) {
        bitmapOriginalWidth = width;
        bitmapOriginalHeight = height;
    }

    /**
     * The size of the file's picture as the merge draws it, turned by the rotation: at 90 or 270
     * degrees width and height trade places.
     */
    public int getBitmapOriginalWidth() {
        return rotationDegree % 180 == 0 ? bitmapOriginalWidth : bitmapOriginalHeight;
    }

    public int getBitmapOriginalHeight() {
        return rotationDegree % 180 == 0 ? bitmapOriginalHeight : bitmapOriginalWidth;
    }

    public int getRotationDegree() {
        return rotationDegree;
    }

    public void setRotationDegree(int degree) {
        rotationDegree = degree;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Bitmap getBitmapForDisplay() {
        return bitmapForDisplay;
    }

    public void setBitmapForDisplay(Bitmap bitmap) {
        bitmapForDisplay = bitmap;
    }

    /** Frees the thumbnail. */
    public void recycle() {
        if (bitmapForDisplay != null) {
            bitmapForDisplay.recycle();
            bitmapForDisplay = null;
        }
    }
}
