/*
 * Builds a dialog that lists the rotations with one choice preselected. The preselected entry
 * comes from the degree given to newInstance. Each choice or button is passed on to the host
 * activity, which is cast to Callbacks. A host that does not implement Callbacks fails with
 * ClassCastException when the dialog is created.
 */
package fei.mergepicfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The dialog of one picture in the list: turn it by 0, 90, 180 or 270 degrees, delete it, or
 * cancel. Each choice goes to the activity through Callbacks; the activity dismisses the dialog.
 */
public class PicSelectFragment extends DialogFragment {

    public interface Callbacks {
        void onRotationChooser(int degree);

        void onDeleteChooser();

        void onCancelChooser();
    }

    /**
     * The degree goes in the arguments bundle rather than a field, because a fragment re-created
     * by the system comes back through its no-argument constructor with only its arguments
     * restored.
     */
    static PicSelectFragment newInstance(int degree) {
        PicSelectFragment fragment = new PicSelectFragment();
        Bundle args = new Bundle();
        args.putInt("degree", degree);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host is read when the dialog is built, so a re-created activity is the one that
        // receives the callbacks.
        final Callbacks callbacks = (Callbacks) getActivity();
        int degree = getArguments().getInt("degree");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.pic_select))
                .setSingleChoiceItems(R.array.rotations, degree / 90, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is turned back into degrees: index 2 gives 180. Picking an
                        // entry does not close the dialog here.
                        callbacks.onRotationChooser(which * 90);
                    }
                })
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onDeleteChooser();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onCancelChooser();
                    }
                })
                .create();
    }
}
