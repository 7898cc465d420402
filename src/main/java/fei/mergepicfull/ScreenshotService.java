/*
 * Snapshots the picture files in the screenshot folder when the service is created. Afterwards a
 * bound caller asks, through the binder, for the pictures that exist now but were not in that
 * snapshot. A file counts as a picture by a .png, .jpg or .jpeg ending, in any letter case. The
 * folder comes from ShareVar.screenshotPath once, at creation, so later changes to that setting do
 * not move it.
 */
package fei.mergepicfull;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import fei.data.ShareVar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs while the user takes screenshots in other apps, and hands MainActivity the pictures that
 * appeared in the screenshot folder since it started.
 */
public class ScreenshotService extends Service {
    private File folder;
    /**
     * Absolute paths, compared the same way in getFiles. A picture replaced under an old name
     * therefore still counts as old.
     */
    private final Set<String> before = new HashSet<String>();

    public class ScreenshotBinder extends Binder {
        /** The new pictures' absolute paths, oldest first. */
        public List<String> getFiles() {
            List<File> found = new ArrayList<File>();
            // The folder is listed afresh on each call, so every call returns all new pictures so
            // far, not only those since the previous call.
            for (File file : pictures()) {
                if (!before.contains(file.getAbsolutePath())) {
                    found.add(file);
                }
            }
            Collections.sort(found, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int byTime = Long.compare(a.lastModified(), b.lastModified());
                    // Equal modification times fall back to the file name, so "a.png" comes before
                    // "b.png" and the order does not depend on the listing order.
                    return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
                }
            });
            List<String> files = new ArrayList<String>();
            for (File file : found) {
                files.add(file.getAbsolutePath());
            }
            return files;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        folder = new File(ShareVar.screenshotPath);
        // The snapshot is taken only here; a new instance of the service takes a new one, and
        // pictures that appeared before that stop counting as new.
        for (File file : pictures()) {
            before.add(file.getAbsolutePath());
        }
        System.out.println("screenshot service watches " + folder + ", " + before.size() + " pictures there already");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder, but all of them read this service's single snapshot.
        return new ScreenshotBinder();
    }

    private List<File> pictures() {
        File[] files = folder.listFiles();
        List<File> pictures = new ArrayList<File>();
        // listFiles returns null for a missing or unreadable folder. That case is treated as an
        // empty folder, so the snapshot stays empty and every picture that appears later counts as
        // new.
        for (File file : files == null ? new File[0] : files) {
            // Lower-casing lets "SHOT.PNG" match as well.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                pictures.add(file);
            }
        }
        return pictures;
    }
}
