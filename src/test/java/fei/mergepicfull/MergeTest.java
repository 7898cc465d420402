/*
 * Checks the merge through MainActivity: pictures are written as PNGs to external storage, shared
 * in with a SEND_MULTIPLE intent, and merged with the merge button, and the result is read from
 * ShareVar.bmp. The screenshots come from TestSupport.screenshot, where each page row has its own
 * colours, so overlapping views of one page must merge into exactly the screenshot of the whole
 * span. Some tests set ShareVar fields between launch and merge to change orientation, mode or
 * blank line height. The refusal cases check only the latest toast.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.launchWith;
import static fei.mergepicfull.TestSupport.merge;
import static fei.mergepicfull.TestSupport.screenshot;
import static fei.mergepicfull.TestSupport.solid;
import static fei.mergepicfull.TestSupport.storage;
import static fei.mergepicfull.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import fei.data.ShareVar;
import fei.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    /**
     * Generated screenshots get a status bar as tall as the one this helper reports for the app,
     * so the parts cut off as bars line up with what the merge removes.
     */
    private final int statusBar = Utils.getStatusBarHeight(RuntimeEnvironment.getApplication());

    @Test
    public void overlappingScreenshotsMergeIntoTheWholePage() throws Exception {
        // Rows 0 to 199, 120 to 319 and 240 to 439: each neighbour shares 80 rows, and together
        // they cover rows 0 to 439, so the expected result is one screenshot of 440 rows with one
        // status bar, app bar and bottom bar.
        MainActivity main = launchWith(
                writePng(storage("s1.png"), screenshot(statusBar, 0, 200)),
                writePng(storage("s2.png"), screenshot(statusBar, 120, 200)),
                writePng(storage("s3.png"), screenshot(statusBar, 240, 200)));
        merge(main);
        // sameAs compares every pixel, so an overlap found one row off fails here.
        assertTrue(ShareVar.bmp.sameAs(screenshot(statusBar, 0, 440)));
        assertEquals(View.VISIBLE, main.rl_down.getVisibility());
        assertTrue(((ImageView) main.findViewById(R.id.iv_result)).getDrawable() != null);
        // The preview bitmap is half the screen width.
        assertEquals(ShareVar.w_screen / 2, ShareVar.smallBmp.getWidth());
    }

    /**
     * Rotates by 270 degrees with the width and height swapped, so each page row of a screenshot
     * becomes a column.
     */
    private static Bitmap turned(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    @Test
    public void sidewaysScreenshotsMergeSideBySideWhenHorizontal() throws Exception {
        MainActivity main = launchWith(
                writePng(storage("s1.png"), turned(screenshot(statusBar, 0, 200))),
                writePng(storage("s2.png"), turned(screenshot(statusBar, 120, 200))));
        // Set after launch and before merge, so the side-by-side setting is in force for this
        // merge.
        ShareVar.isVertical = false;
        merge(main);
        // Rows 0 to 199 and 120 to 319 share 80 rows and cover 320, turned the same way as the
        // inputs.
        assertTrue(ShareVar.bmp.sameAs(turned(screenshot(statusBar, 0, 320))));
    }

    @Test
    public void theSamePictureTwiceIsRefused() throws Exception {
        File picture = writePng(storage("s.png"), screenshot(statusBar, 0, 200));
        // The same file is shared twice, so both grid entries have the same path.
        merge(launchWith(picture, picture));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.samePicError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onePictureIsNotEnough() throws Exception {
        merge(launchWith(writePng(storage("s.png"), screenshot(statusBar, 0, 200))));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notEnoughPic), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widerScreenshotsAreScaledToTheNarrowest() throws Exception {
        Bitmap wide = screenshot(statusBar, 0, 200);
        MainActivity main = launchWith(
                writePng(storage("wide.png"), Bitmap.createScaledBitmap(wide, 1200, wide.getHeight() * 2, false)),
                writePng(storage("s2.png"), screenshot(statusBar, 120, 200)));
        merge(main);
        assertEquals(600, ShareVar.bmp.getWidth());
        // A height above one screenshot's height shows that both pictures are in the result.
        assertTrue(ShareVar.bmp.getHeight() > wide.getHeight());
    }

    @Test
    public void plainModeStacksPicturesWithBlankLinesBetween() throws Exception {
        MainActivity main = launchWith(
                writePng(storage("red.png"), solid(200, 100, Color.RED)),
                writePng(storage("blue.png"), solid(100, 80, Color.BLUE)));
        // The assertions below expect mode 3001 to stack the pictures without looking for overlap,
        // with the blank line height placed between them.
        ShareVar.mode = 3001;
        ShareVar.blankLine = 5;
        merge(main);
        assertEquals(100, ShareVar.bmp.getWidth());
        // Red 200 x 100 is scaled to the narrowest width, 100, which makes it 100 x 50; then 5
        // blank rows; then blue 100 x 80: 50 + 5 + 80 = 135 rows.
        assertEquals(50 + 5 + 80, ShareVar.bmp.getHeight());
        // Row 49 is red's last, rows 50 to 54 are the blank line, and row 55 is blue's first.
        assertEquals(Color.RED, ShareVar.bmp.getPixel(50, 49));
        assertEquals(Color.WHITE, ShareVar.bmp.getPixel(50, 50));
        assertEquals(Color.WHITE, ShareVar.bmp.getPixel(50, 54));
        assertEquals(Color.BLUE, ShareVar.bmp.getPixel(50, 55));
    }
}
