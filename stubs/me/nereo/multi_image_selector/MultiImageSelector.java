/*
 * Stand-in for the multi-image picker library (me.nereo.multi_image_selector), which no registry
 * serves: only the calls MainActivity makes. start opens MultiImageSelectorActivity, the picker
 * screen beside this file, which returns the ticked paths as the extra "select_result".
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_COUNT = "max_select_count";

    private int count = 9;

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** The stand-in has no camera tile, so this changes nothing. */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    /** The stand-in always lets several pictures be ticked. */
    public MultiImageSelector multi() {
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_COUNT, count);
        activity.startActivityForResult(intent, requestCode);
    }
}
