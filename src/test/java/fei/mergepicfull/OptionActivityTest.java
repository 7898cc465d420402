/*
 * Opens OptionActivity from the main screen's option button, changes every setting and saves. It
 * then checks that the next merge uses the new settings, that saving writes to the new folder, and
 * that an option screen opened from a fresh launch shows the same values. A last save with an
 * empty blank line field shows that an empty entry leaves the stored value as it was. openOptions
 * builds the started option activity by hand, since Robolectric only records the start.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.launch;
import static fei.mergepicfull.TestSupport.launchWith;
import static fei.mergepicfull.TestSupport.launcherIntent;
import static fei.mergepicfull.TestSupport.merge;
import static fei.mergepicfull.TestSupport.solid;
import static fei.mergepicfull.TestSupport.storage;
import static fei.mergepicfull.TestSupport.waitFor;
import static fei.mergepicfull.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.EditText;

import fei.data.ShareVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

    private static OptionActivity openOptions(MainActivity main) {
        main.findViewById(R.id.btn_option).performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so each call to
        // openOptions needs one new click before it.
        return Robolectric.buildActivity(OptionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(OptionActivity options, int id) {
        return ((EditText) options.findViewById(id)).getText().toString();
    }

    @Test
    public void savedOptionsApplyAtOnceAndAfterARestart() throws Exception {
        final MainActivity main = launchWith(writePng(storage("a.png"), solid(30, 20, Color.RED)), writePng(storage("b.png"), solid(20, 10, Color.BLUE)));
        OptionActivity options = openOptions(main);
        // On the first open, the default mode is the one checked.
        assertTrue(((CompoundButton) options.findViewById(R.id.rb_mode_calc)).isChecked());
        options.findViewById(R.id.rb_mode_nocalc).performClick();
        options.findViewById(R.id.rb_horizontal).performClick();
        ((EditText) options.findViewById(R.id.et_blankLine)).setText("10");
        final File folder = storage("new folder");
        ((EditText) options.findViewById(R.id.et_savePath)).setText(folder.getPath());
        options.findViewById(R.id.btn_option_save).performClick();
        // Saving closes the option screen.
        assertTrue(options.isFinishing());

        merge(main);
        // Side by side, the pictures are scaled to the lowest height, 10: red 30 x 20 becomes 15 x
        // 10 and blue stays 20 x 10, so the width is 15 + 10 blank columns + 20 = 45.
        assertEquals(15 + 10 + 20, ShareVar.bmp.getWidth());
        assertEquals(10, ShareVar.bmp.getHeight());
        // Column 14 is red's last, columns 15 to 24 are blank, and column 25 is blue's first.
        assertEquals(Color.RED, ShareVar.bmp.getPixel(14, 5));
        assertEquals(Color.WHITE, ShareVar.bmp.getPixel(15, 5));
        assertEquals(Color.WHITE, ShareVar.bmp.getPixel(24, 5));
        assertEquals(Color.BLUE, ShareVar.bmp.getPixel(25, 5));
        main.findViewById(R.id.btn_save).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // folder.list() is null while the folder doesn't exist yet, so the check also
                // waits for the save to create it and then for exactly one file.
                return folder.list() != null && folder.list().length == 1 && !main.pd_save.isShowing();
            }
        });

        // A fresh launch from the launcher intent reopens options, so the values below are read
        // from a new screen.
        options = openOptions(launch(launcherIntent()));
        assertTrue(((CompoundButton) options.findViewById(R.id.rb_mode_nocalc)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.rb_horizontal)).isChecked());
        assertEquals("10", text(options, R.id.et_blankLine));
        assertEquals(folder.getPath(), text(options, R.id.et_savePath));
        ((EditText) options.findViewById(R.id.et_blankLine)).setText("");
        options.findViewById(R.id.btn_option_save).performClick();
        // The empty entry is not stored: the blank line stays 10 in ShareVar and in the next
        // option screen.
        assertEquals(10, ShareVar.blankLine);
        assertEquals("10", text(openOptions(launch(launcherIntent())), R.id.et_blankLine));
    }
}
