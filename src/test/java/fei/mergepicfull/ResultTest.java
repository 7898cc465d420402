/*
 * Checks the buttons shown after a merge. Save writes the result into ShareVar.path, share writes
 * into ShareVar.defaultPath and opens a chooser around a SEND intent, and a write that fails shows
 * a toast and closes the progress dialog. Rate opens the store page, and clear empties the grid
 * and brings back the mode choice. merged shares a red 30 x 20 and a blue 30 x 10 picture, sets
 * mode 3001 and merges, giving each test the same result in ShareVar.bmp.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.launchWith;
import static fei.mergepicfull.TestSupport.merge;
import static fei.mergepicfull.TestSupport.nextStarted;
import static fei.mergepicfull.TestSupport.solid;
import static fei.mergepicfull.TestSupport.storage;
import static fei.mergepicfull.TestSupport.waitFor;
import static fei.mergepicfull.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import fei.data.ShareVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    private static MainActivity merged() throws Exception {
        MainActivity main = launchWith(writePng(storage("a.png"), solid(30, 20, Color.RED)), writePng(storage("b.png"), solid(30, 10, Color.BLUE)));
        ShareVar.mode = 3001;
        merge(main);
        return main;
    }

    @Test
    public void saveWritesTheResultIntoTheSaveFolder() throws Exception {
        final MainActivity main = merged();
        File folder = new File(ShareVar.path);
        // The folder doesn't exist yet, so saving has to create it.
        assertTrue(!folder.exists());
        main.findViewById(R.id.btn_save).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.save_result).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // PNG keeps every pixel, so the file decoded back must equal the result exactly.
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).sameAs(ShareVar.bmp));
        assertTrue(!main.pd_save.isShowing());
    }

    @Test
    public void shareSavesIntoTheDefaultFolderAndOpensTheChooser() throws Exception {
        MainActivity main = merged();
        // The save folder is moved elsewhere to show that share writes to defaultPath regardless.
        ShareVar.path = storage("elsewhere").getPath();
        main.findViewById(R.id.btn_share).performClick();
        Intent chooser = nextStarted(shadowOf(main));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // EXTRA_STREAM is a file Uri, so its path is the shared file's location.
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(ShareVar.defaultPath), shared.getParentFile());
        assertTrue(BitmapFactory.decodeFile(shared.getPath()).sameAs(ShareVar.bmp));
    }

    @Test
    public void aSaveOrShareThatCannotWriteSaysSoAndClosesItsDialog() throws Exception {
        final MainActivity main = merged();
        // A folder under a parent that doesn't exist, used for both save and share; the test
        // expects both writes to fail and the folder to stay absent.
        ShareVar.path = storage("missing/MergePic").getPath();
        ShareVar.defaultPath = ShareVar.path;
        // Toasts are counted from here, so the check at the end needs exactly one new toast per
        // failed write.
        final int shown = ShadowToast.shownToastCount();
        // Emptied first, so that a chooser started by share would show up at the null check below.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btn_save).performClick();
        Callable<Boolean> failed = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.pd_save.isShowing() && main.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        };
        waitFor(failed);
        main.findViewById(R.id.btn_share).performClick();
        // The latest toast already reads save_failed from the save, so this wait ends once the
        // progress dialog is gone; the toast count is what shows that share failed with its own
        // toast.
        waitFor(failed);
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!new File(ShareVar.path).exists());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        MainActivity main = merged();
        main.findViewById(R.id.btn_rate).performClick();
        Intent store = nextStarted(shadowOf(main));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fei.mergepicfull", store.getDataString());
    }

    @Test
    public void clearEmptiesTheListAndTheResult() throws Exception {
        MainActivity main = merged();
        main.findViewById(R.id.btn_clear).performClick();
        // Only one entry is left, the add tile, and the adapter agrees.
        assertEquals(1, main.listData.size());
        assertEquals(1, main.gv.getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.rl_down.getVisibility());
        assertEquals(View.VISIBLE, main.ll_mode.getVisibility());
        assertEquals(View.GONE, main.gv.getVisibility());
    }
}
