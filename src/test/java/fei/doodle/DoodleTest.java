/*
 * Robolectric tests of the doodle view, both alone and inside DoodleActivity, driven by synthetic
 * touch gestures. The view's surface is a Surface whose canvas paints into a bitmap; created puts
 * it into the view's holder field and calls surfaceCreated, and that must come before any gesture.
 * The first test runs from merging two pictures in MainActivity through editing, then accepting
 * and then rejecting the result. The others check how cuts are counted, how drawing is scaled to
 * the picture, and redrawing onto a new surface.
 */
package fei.doodle;

import static fei.mergepicfull.TestSupport.launchWith;
import static fei.mergepicfull.TestSupport.merge;
import static fei.mergepicfull.TestSupport.solid;
import static fei.mergepicfull.TestSupport.storage;
import static fei.mergepicfull.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import fei.data.ShareVar;
import fei.mergepicfull.MainActivity;
import fei.mergepicfull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DoodleTest {

    /** The host's part: the surface that a phone gives the doodle view, here a bitmap. */
    static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * 320 x 470 is the screen size every test's doodle view draws on.
         */
        final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            // Each lock returns a new Canvas on the same bitmap, so what the view draws
            // accumulates there and can be read pixel by pixel.
            return new Canvas(screen);
        }
    }

    private static Doodle created(Doodle doodle) {
        Surface surface = new Surface();
        // The holder is written into the view's mSurfaceHolder field by reflection, then announced
        // through surfaceCreated as a host would when the surface appears.
        ReflectionHelpers.setField(doodle, "mSurfaceHolder", surface);
        doodle.surfaceCreated(surface);
        return doodle;
    }

    private static void drag(Doodle doodle, float x1, float y1, float x2, float y2) {
        // A down, a move halfway, a move to the end and an up, at times 0 to 30, make one complete
        // gesture; the halfway move gives a freehand path a middle point.
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Opens the picker and clicks an entry in the list of the latest alert dialog, which is the
     * one the picker just showed.
     */
    private static void choose(Activity activity, int picker, int position) {
        activity.findViewById(picker).performClick();
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        choices.performItemClick(null, position, position);
    }

    private static DoodleActivity openDoodle(MainActivity main) {
        main.findViewById(R.id.iv_result).performClick();
        // Tapping the result starts DoodleActivity for a result; the test builds that activity
        // from the same intent and gives its view a surface.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DoodleActivity activity = Robolectric.buildActivity(DoodleActivity.class, intent).setup().get();
        created((Doodle) activity.findViewById(R.id.doodle_surfaceview));
        return activity;
    }

    @Test
    public void aStrokeACutAndTextBecomeTheResult() throws Exception {
        // Two 320 x 200 pictures, yellow and green, merged in mode 3001, which stacks them whole.
        MainActivity main = launchWith(writePng(storage("a.png"), solid(320, 200, Color.YELLOW)), writePng(storage("b.png"), solid(320, 200, Color.GREEN)));
        ShareVar.mode = 3001;
        merge(main);
        DoodleActivity activity = openDoodle(main);
        Doodle doodle = (Doodle) activity.findViewById(R.id.doodle_surfaceview);

        choose(activity, R.id.mode_picker, 0);
        choose(activity, R.id.color_picker, 2);
        choose(activity, R.id.size_picker, 2);
        drag(doodle, 40, 50, 200, 50);
        choose(activity, R.id.mode_picker, 2);
        drag(doodle, 100, 180, 100, 230);
        choose(activity, R.id.mode_picker, 3);
        // A drag that starts and ends at one point, in mode 3, opens the text input dialog read on
        // the next line.
        drag(doodle, 60, 300, 60, 300);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("two\nlines");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's button posted before the next gesture
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        choose(activity, R.id.mode_picker, 0);
        drag(doodle, 40, 370, 200, 370);
        // Undo comes straight after the stroke at y 370, the latest action.
        activity.findViewById(R.id.undo).performClick();
        choose(activity, R.id.mode_picker, 1);
        drag(doodle, 160, 300, 160, 260);
        activity.findViewById(R.id.yes).performClick();

        Bitmap result = ShareVar.bmp;
        // The two 200-row pictures give 400 rows; the cut gesture takes away 50 picture rows.
        assertEquals(400 - 50, result.getHeight());
        assertEquals(Color.BLUE, result.getPixel(120, 50));
        assertEquals(Color.YELLOW, result.getPixel(5, 179));
        assertEquals(Color.GREEN, result.getPixel(5, 180));
        assertEquals(Color.GREEN, result.getPixel(120, 320));
        // Counts strongly blue pixels in the box where the text was placed. More than 20 shows
        // that text was drawn, without depending on the font or glyph shapes.
        int written = 0;
        for (int y = 230; y < 270; y++) {
            for (int x = 60; x < 120; x++) {
                written += Color.blue(result.getPixel(x, y)) > 200 ? 1 : 0;
            }
        }
        assertTrue(written > 20);
        // Passing the activity's result back makes MainActivity show ShareVar.smallBmp, which is
        // checked by identity.
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), null);
        assertSame(ShareVar.smallBmp, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_result)).getDrawable()).getBitmap());

        activity = openDoodle(main);
        choose(activity, R.id.mode_picker, 0);
        drag((Doodle) activity.findViewById(R.id.doodle_surfaceview), 40, 150, 200, 150);
        // The no button discards the edit: ShareVar.bmp stays the same object, and the stroke at y
        // 150 never reaches it.
        activity.findViewById(R.id.no).performClick();
        assertSame(result, ShareVar.bmp);
        assertEquals(Color.YELLOW, result.getPixel(120, 150));
    }

    /** A picture whose row y has the colour y. */
    private static Doodle withRows(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row y gets colour 0xFF000000 | y, so a pixel's blue byte tells which source row
                // it came from; heights stay below 256 so every row fits.
                picture.setPixel(x, y, 0xFF000000 | y);
            }
        }
        Doodle doodle = created(new Doodle(RuntimeEnvironment.getApplication()));
        doodle.setBackground(picture);
        doodle.setEditable(true);
        return doodle;
    }

    @Test
    public void overlappingCutsRemoveEachRowOnceAndACutOfAllLeavesThePlaceholder() {
        Doodle doodle = withRows(320, 100);
        doodle.setType(Doodle.ActionType.ScreenWidthRect);
        // The first two cuts, rows 10 to 30 and 40 back up to 20, overlap. The third, 200 to 300,
        // lies below the 100-row picture. Together they remove rows 10 to 39, 30 rows: row 9 stays
        // at 9, row 40 moves up to 10, and row 99 ends at 69.
        drag(doodle, 0, 10, 0, 30);
        drag(doodle, 0, 40, 0, 20);
        drag(doodle, 0, 200, 0, 300);
        Bitmap cut = doodle.getBitmap();
        assertEquals(100 - 30, cut.getHeight());
        assertEquals(0xFF000000 | 9, cut.getPixel(0, 9));
        assertEquals(0xFF000000 | 40, cut.getPixel(0, 10));
        assertEquals(0xFF000000 | 99, cut.getPixel(0, 69));

        // A cut from above the top to past the bottom covers every row, and the result is then the
        // 64-row placeholder.
        drag(doodle, 0, -10, 0, 120);
        assertEquals(64, doodle.getBitmap().getHeight());
    }

    @Test
    public void shapesAreDrawnAtThePicturesScale() {
        Doodle doodle = withRows(640, 200);
        doodle.setColor("#0000ff");
        doodle.setSize(4);
        doodle.setType(Doodle.ActionType.Path);
        // On the 320-wide surface the 640-wide picture is drawn at scale 2. The path at y 10 with
        // size 4 lands around row 20, about 8 rows thick, so it is blue at rows 20 and 23 but not
        // at 26.
        drag(doodle, 10, 10, 100, 10);
        doodle.setType(Doodle.ActionType.FilledRect);
        // The filled rectangle from (200, 50) to (250, 80) covers up to (500, 160) in the picture,
        // so (498, 158) is blue and (502, 162) is not.
        drag(doodle, 200, 50, 250, 80);
        Bitmap drawn = doodle.getBitmap();
        assertEquals(Color.BLUE, drawn.getPixel(100, 20));
        assertEquals(Color.BLUE, drawn.getPixel(100, 23));
        assertNotEquals(Color.BLUE, drawn.getPixel(100, 26));
        assertEquals(Color.BLUE, drawn.getPixel(498, 158));
        assertNotEquals(Color.BLUE, drawn.getPixel(502, 162));
    }

    @Test
    public void whatIsDrawnStaysWhenTheSurfaceIsMadeAgain() {
        Doodle doodle = withRows(320, 100);
        doodle.setColor("#0000ff");
        doodle.setSize(4);
        doodle.setType(Doodle.ActionType.Path);
        drag(doodle, 10, 50, 100, 50);
        // The host's part when the app comes back from the background: a new surface.
        Surface back = new Surface();
        ReflectionHelpers.setField(doodle, "mSurfaceHolder", back);
        doodle.surfaceCreated(back);
        // Right after surfaceCreated the new surface already shows the stroke, and getBitmap still
        // includes it.
        assertEquals(Color.BLUE, back.screen.getPixel(50, 50));
        assertEquals(Color.BLUE, doodle.getBitmap().getPixel(50, 50));
    }
}
