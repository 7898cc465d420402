/*
 * Covers the ways pictures reach MainActivity's grid: ticked in the picker the app opens, shared
 * in one at a time or several at once, or taken while ScreenshotService watches the screenshot
 * folder. It also covers how tapping and dragging tiles turns, deletes and reorders pictures, and
 * that a merge then follows the grid's new order and turns. grid reads every adapter item's path
 * and checks that the add tile is last before dropping it. tap and drag drive the grid's touch
 * handling and idle the main looper so dialogs and moves take effect.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.launch;
import static fei.mergepicfull.TestSupport.launchWith;
import static fei.mergepicfull.TestSupport.launcherIntent;
import static fei.mergepicfull.TestSupport.merge;
import static fei.mergepicfull.TestSupport.solid;
import static fei.mergepicfull.TestSupport.storage;
import static fei.mergepicfull.TestSupport.writePng;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fei.data.PicManager;
import fei.data.ShareVar;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The paths of the grid's pictures; the "+" tile stays last. */
    private static List<String> grid(MainActivity main) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < main.myListAdapter.getCount(); i++) {
            paths.add(((PicManager) main.myListAdapter.getItem(i)).getBitmapPath());
        }
        // The add tile's path is an empty string; the assertion fails if the last entry is
        // anything else, so a picture added after the tile would be caught here.
        assertEquals("", paths.remove(paths.size() - 1));
        return paths;
    }

    @Test
    public void openFilesAddsTheTickedPicturesInTheOrderTicked() throws Exception {
        File a = writePng(storage("a.png"), solid(100, 50, Color.RED));
        // b is never ticked, so it must not appear in the grid.
        writePng(storage("DCIM/b.png"), solid(80, 40, Color.GREEN));
        File c = writePng(storage("c.png"), solid(60, 30, Color.BLUE));
        MainActivity main = launch(launcherIntent());
        main.findViewById(R.id.ll_mode_openfile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request.intent).setup().get();
        // The picker's screen is found by child position: child 1 is the list and child 0 is the
        // button that confirms the choice, so a change in that layout's order breaks these
        // lookups.
        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) screen.getChildAt(1);
        // c is ticked before a to show that the grid keeps the order of ticking, not the order of
        // the files.
        for (File ticked : new File[]{c, a}) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(ticked.getPath())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        screen.getChildAt(0).performClick();
        // The picker's result is handed back by hand, since Robolectric does not return results
        // from activities it has only recorded.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(asList(c.getPath(), a.getPath()), grid(main));

        // With two pictures, position 2 is the add tile; tapping it opens the picker again.
        main.gv.performItemClick(null, 2, 2);
        assertEquals(MultiImageSelectorActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void picturesSharedInLandInTheGrid() throws Exception {
        File a = writePng(storage("a.png"), solid(100, 50, Color.RED));
        File b = writePng(storage("b.png"), solid(80, 40, Color.GREEN));
        File c = writePng(storage("c.png"), solid(60, 30, Color.BLUE));
        // A single SEND carries one Uri in EXTRA_STREAM, not a list.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a));
        assertEquals(asList(a.getPath()), grid(launch(send)));
        assertEquals(asList(b.getPath(), c.getPath()), grid(launchWith(b, c)));
    }

    @Test
    public void screenshotModeHandsTheNewScreenshotsToTheAppWhenItOpensAgain() throws Exception {
        // This screenshot exists before screenshot mode starts, and the grid below leaves it out.
        writePng(storage("Pictures/Screenshots/old.png"), solid(20, 20, Color.GRAY));
        MainActivity main = launch(launcherIntent());
        main.findViewById(R.id.ll_mode_screenshot).performClick();
        // Choosing screenshot mode finishes the activity and starts the service.
        assertTrue(main.isFinishing());
        // One recorded stop is taken off the queue here, so the check at the end reads the stop
        // caused by the second launch.
        shadowOf(app).getNextStoppedService();
        // The service is built from the intent the app started, and this instance is handed to
        // launch so that the new activity binds to it.
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class, shadowOf(app).getNextStartedService()).create().get();
        File first = writePng(storage("Pictures/Screenshots/b.png"), solid(20, 30, Color.RED));
        File second = writePng(storage("Pictures/Screenshots/a.png"), solid(20, 30, Color.BLUE));
        // first is named b and second a, and first is made one second older, so the expected order
        // follows modification time and differs from name order.
        first.setLastModified(second.lastModified() - 1000);

        MainActivity again = launch(launcherIntent(), service);
        assertEquals(asList(first.getPath(), second.getPath()), grid(again));
        // Reopening the app stops the screenshot service.
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static AlertDialog tap(MainActivity main, int position) {
        main.gv.performItemClick(null, position, position);
        // Idling lets the tap's dialog show before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void drag(View grid, View from, View to) {
        // Each one-second idle runs pending timed callbacks; the one after ACTION_DOWN holds the
        // press before the move arrives. The offset of 5 pixels puts each touch inside the tile,
        // not on its edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.getX() + 5, from.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to.getX() + 5, to.getY() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.getX() + 5, to.getY() + 5, 0));
    }

    @Test
    public void picturesAreTurnedDeletedAndDraggedAndTheMergeFollows() throws Exception {
        File a = writePng(storage("a.png"), solid(40, 20, Color.RED));
        File b = writePng(storage("b.png"), solid(40, 20, Color.GREEN));
        File c = writePng(storage("c.png"), solid(20, 30, Color.BLUE));
        MainActivity main = launchWith(a, b, c);

        // List item 1 of the tap dialog turns the picture; the tile shows it as a rotation of 90
        // degrees.
        tap(main, 0).getListView().performItemClick(null, 1, 1);
        assertEquals(90f, main.myListAdapter.getView(0, null, main.gv).getRotation(), 0f);
        AlertDialog dialog = tap(main, 0);
        // Reopening the dialog shows the chosen turn still checked.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // The negative button closes the dialog without removing the picture.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(a.getPath(), b.getPath(), c.getPath()), grid(main));

        // The positive button deletes the tapped picture, b.
        tap(main, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(a.getPath(), c.getPath()), grid(main));

        // Dragging a onto c's tile swaps their places.
        drag(main.gv, main.gv.getChildAt(0), main.gv.getChildAt(1));
        assertEquals(asList(c.getPath(), a.getPath()), grid(main));
        // Dragging the add tile, position 2, onto the first picture changes nothing, so the tile
        // stays last.
        drag(main.gv, main.gv.getChildAt(2), main.gv.getChildAt(0));
        assertEquals(asList(c.getPath(), a.getPath()), grid(main));

        ShareVar.mode = 3001;
        merge(main);
        // c (blue 20 x 30) comes first; a (red 40 x 20) is turned 90 degrees to 20 x 40, so both
        // are 20 wide and the height is 30 + 40 = 70.
        assertEquals(20, ShareVar.bmp.getWidth());
        assertEquals(30 + 40, ShareVar.bmp.getHeight());
        // Row 29 is blue's last and row 69 is red's last, which shows a's turn went into the
        // merge.
        assertEquals(Color.BLUE, ShareVar.bmp.getPixel(10, 29));
        assertEquals(Color.RED, ShareVar.bmp.getPixel(10, 69));
    }
}
