/*
 * Checks what a launch from the launcher shows: the mode choice with the grid hidden, and a help
 * dialog. After the help dialog's negative button, the next launch shows it again; after its
 * positive button, no later launch does. A separate test feeds MainActivity an empty permission
 * result and checks that the activity keeps running.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.launch;
import static fei.mergepicfull.TestSupport.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theAppOpensOnTheModeChoiceWithHelpUntilItIsToldNotToShowIt() throws Exception {
        MainActivity main = launch(launcherIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.myGridView).getVisibility());
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The negative button still lets help show on the next launch.
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        launch(launcherIntent());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance is showing, not the one already closed.
        assertTrue(again != help && again.isShowing());
        // The positive button stops help from showing again.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        launch(launcherIntent());
        // Three launches showed two dialogs in all, so the third launch showed none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aCancelledPermissionRequestLeavesTheAppRunning() throws Exception {
        MainActivity main = launch(launcherIntent());
        // A phone hands empty arrays when the request is cancelled.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // Empty arrays must not make the activity finish.
        assertTrue(!main.isFinishing());
    }
}
