package fei.mergepicfull;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import fei.data.ShareVar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** What the tests share: starting the app as a phone does, pictures on storage, waiting. */
public class TestSupport {

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("fei.mergepicfull");
    }

    public static MainActivity launch(Intent intent) throws Exception {
        // No service runs: the phone would create one for the bind, watching the empty folder.
        ShareVar.screenshotPath = storage("Pictures/Screenshots").getPath();
        return launch(intent, Robolectric.buildService(ScreenshotService.class).create().get());
    }

    /**
     * Starts the activity that the manifest's intent filters choose for the intent, as the phone
     * does. The host's part of MainActivity's bind: it is handed the running service's binder.
     */
    public static MainActivity launch(Intent intent, ScreenshotService running) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenshotService.class), running.onBind(intent));
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> named = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(named, intent).setup().get();
    }

    /** The app started by another app sharing these pictures in, as SEND_MULTIPLE. */
    public static MainActivity launchWith(File... pictures) throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File picture : pictures) {
            uris.add(Uri.fromFile(picture));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return launch(intent);
    }

    public static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    public static File writePng(File file, Bitmap bitmap) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A w x h picture of one colour. */
    public static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * A screenshot of a tall page scrolled down to page row top: the status bar, an app bar, rows
     * top to top + rows - 1 of the page, and a bottom bar. Every 20-pixel block of a page row has
     * its own colour, so no two rows look alike.
     */
    public static Bitmap screenshot(int statusBar, int top, int rows) {
        Bitmap bitmap = Bitmap.createBitmap(600, statusBar + 40 + rows + 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int pageRow = y < statusBar ? -1 : y < statusBar + 40 ? -100 - y : y < statusBar + 40 + rows ? top + y - statusBar - 40 : -1000 - bitmap.getHeight() + y;
            for (int x = 0; x < 600; x++) {
                int h = ((pageRow * 73856093) ^ ((x / 20) * 19349663)) * 0x9E3779B1;
                bitmap.setPixel(x, y, 0xFF000000 | (h >>> 8));
            }
        }
        return bitmap;
    }

    /** Presses merge and waits until the merge has ended. */
    public static void merge(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_calculate).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.pd.isShowing();
            }
        });
    }

    /** Waits for the next activity that the app (or one activity of it) starts, from any thread. */
    public static Intent nextStarted(final ShadowContextWrapper starter) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = starter.getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Runs the main looper until done says so, as the app's worker threads post to it. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
