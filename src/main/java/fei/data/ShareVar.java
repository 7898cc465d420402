package fei.data;

import android.graphics.Bitmap;

/**
 * Settings and results shared by the screens and the merge threads. MainActivity loads the
 * settings from the preferences at start, and OptionActivity changes them.
 */
public class ShareVar {
    public static int w_screen;
    public static int h_screen;

    /** 3000 finds the overlap (CalcThread), 3001 stacks the pictures whole (NoCalcThread). */
    public static int mode;
    public static float toleranceError;
    public static boolean auto_statusBar_height;
    public static int statusBar_height;
    public static int blankLine;
    public static boolean isVertical;

    public static String defaultPath;
    public static String path;
    public static String defaultScreenshotPath;
    public static String screenshotPath;

    /** The merged picture at full size, and its preview. */
    public static Bitmap bmp;
    public static Bitmap smallBmp;
}
