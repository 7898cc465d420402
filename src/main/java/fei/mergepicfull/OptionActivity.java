/*
 * Fills the form from the current ShareVar values, keeps the tolerance label in step with its seek
 * bar, and on save copies the form back. Saving first sets ShareVar, then writes the same values
 * to the preferences file and closes. The one exception is the status bar height: ShareVar gets
 * the measured height while auto is on, but the preferences always get the typed value. Numeric
 * fields are read through number, so an empty field keeps its old value.
 */
package fei.mergepicfull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fei.data.ShareVar;
import fei.utils.Utils;

/**
 * The settings that MainActivity reads at start. Save stores them under the same keys and sets
 * ShareVar, so they apply at once; back leaves them as they were.
 */
public class OptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        final RadioButton rb_mode_calc = findViewById(R.id.rb_mode_calc);
        final RadioButton rb_mode_nocalc = findViewById(R.id.rb_mode_nocalc);
        final TextView tv_tolerance = findViewById(R.id.tv_tolerance);
        final SeekBar sb_tolerance = findViewById(R.id.sb_tolerance);
        final CheckBox cb_auto = findViewById(R.id.cb_auto_statusBar_height);
        final EditText et_statusBar_height = findViewById(R.id.et_statusBar_height);
        final EditText et_blankLine = findViewById(R.id.et_blankLine);
        final RadioButton rb_vertical = findViewById(R.id.rb_vertical);
        final RadioButton rb_horizontal = findViewById(R.id.rb_horizontal);
        final EditText et_savePath = findViewById(R.id.et_savePath);
        final EditText et_screenshotPath = findViewById(R.id.et_screenshotPath);

        // Only the mode codes 3000 and 3001 check a button; any other stored mode leaves both
        // unchecked.
        rb_mode_calc.setChecked(ShareVar.mode == 3000);
        rb_mode_nocalc.setChecked(ShareVar.mode == 3001);
        // The label is also set once more after setProgress below, because setting the progress it
        // already has, such as 0, fires no change callback.
        sb_tolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_tolerance.setText(getString(R.string.tolerance) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The float tolerance is cut to whole steps, so 2.7 shows as 2 and is saved as 2; values
        // above the bar's maximum are held at the maximum.
        sb_tolerance.setProgress((int) ShareVar.toleranceError);
        tv_tolerance.setText(getString(R.string.tolerance) + ": " + sb_tolerance.getProgress());
        cb_auto.setChecked(ShareVar.auto_statusBar_height);
        // In auto mode ShareVar holds the measured height, so that is what the field shows, and
        // saving with auto on stores it as the manual value.
        et_statusBar_height.setText(String.valueOf(ShareVar.statusBar_height));
        et_blankLine.setText(String.valueOf(ShareVar.blankLine));
        rb_vertical.setChecked(ShareVar.isVertical);
        rb_horizontal.setChecked(!ShareVar.isVertical);
        et_savePath.setText(ShareVar.path);
        et_screenshotPath.setText(ShareVar.screenshotPath);

        Button btn_option_save = findViewById(R.id.btn_option_save);
        btn_option_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything other than the calc button being checked is saved as 3001.
                ShareVar.mode = rb_mode_calc.isChecked() ? 3000 : 3001;
                ShareVar.toleranceError = sb_tolerance.getProgress();
                ShareVar.auto_statusBar_height = cb_auto.isChecked();
                // The typed height is kept apart from the one applied, so it can go into the
                // preferences even while auto replaces it in ShareVar.
                int statusBar_height = number(et_statusBar_height, ShareVar.statusBar_height);
                // In auto mode the measured height is used, as MainActivity does at start.
                ShareVar.statusBar_height = ShareVar.auto_statusBar_height ? Utils.getStatusBarHeight(OptionActivity.this) : statusBar_height;
                ShareVar.blankLine = number(et_blankLine, ShareVar.blankLine);
                ShareVar.isVertical = rb_vertical.isChecked();
                // Paths are taken exactly as typed, with no trimming.
                ShareVar.path = et_savePath.getText().toString();
                ShareVar.screenshotPath = et_screenshotPath.getText().toString();

                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE).edit();
                editor.putInt("mode", ShareVar.mode);
                editor.putFloat("toleranceError", ShareVar.toleranceError);
                editor.putBoolean("auto_statusBar_height", ShareVar.auto_statusBar_height);
                editor.putInt("statusBar_height", statusBar_height);
                editor.putInt("blankLine", ShareVar.blankLine);
                editor.putBoolean("isVertical", ShareVar.isVertical);
                editor.putString("savePath", ShareVar.path);
                editor.putString("screenshotPath", ShareVar.screenshotPath);
                // commit writes to storage before finish runs, and its boolean result is not
                // checked.
                editor.commit();
                System.out.println("options saved");
                finish();
            }
        });
    }

    /** The field's number, or old when the field is empty. */
    private static int number(EditText editText, int old) {
        String text = editText.getText().toString().trim();
        // Trimming makes a field holding only spaces count as empty. Integer.parseInt accepts "-5"
        // as -5, and throws NumberFormatException on text such as "12a".
        return text.length() == 0 ? old : Integer.parseInt(text);
    }
}
