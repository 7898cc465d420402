/*
 * Hosts a full-screen drawing editor over the bitmap shared in ShareVar.bmp. onCreate wires the
 * Doodle view and the toolbar buttons. The three picker buttons open list dialogs, each built once
 * on first use, whose item clicks change the Doodle's mode, stroke size or color and swap the
 * picker's icon. Confirming writes the Doodle's bitmap back to ShareVar.bmp and rebuilds
 * ShareVar.smallBmp as a smaller copy sized for display. Cancelling or pressing back clears the
 * Doodle instead; every exit sets RESULT_OK, so the result code alone does not tell the caller
 * which way the editor ended.
 */
package fei.doodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fei.data.ShareVar;
import fei.mergepicfull.R;
import fei.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoodleActivity extends Activity implements View.OnClickListener {
    /**
     * Upper bound in pixels on the height of the display copy built on confirm; when the height
     * would pass it, the width is shrunk so the aspect ratio is kept.
     */
    private  final int MAX_HEIGHT = 4096;
    private Doodle mDoodle;
    private ImageView color_picker;
    /**
     * Each dialog is created on first use and kept, so its list, adapter and click listener are
     * built only once per activity instance.
     */
    private AlertDialog mPaintDialog, mModeDialog, mColorDialog;
    private ImageView size_picker, mode_picker;

    public DoodleActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws; the
        // fullscreen flag then hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_doodle);
        mDoodle = findViewById(R.id.doodle_surfaceview);
        // The starting stroke width is 10 dp, the same value as the middle entry of the size
        // dialog.
        mDoodle.setSize(dip2px(10));
        color_picker = findViewById(R.id.color_picker);
        color_picker.setOnClickListener(this);
        size_picker = findViewById(R.id.size_picker);
        size_picker.setOnClickListener(this);
        mode_picker = findViewById(R.id.mode_picker);
        mode_picker.setOnClickListener(this);
        findViewById(R.id.undo).setOnClickListener(this);
        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
        // Starts non-editable, the same state the move entry of the mode dialog sets.
        mDoodle.setEditable(false);
        // The Doodle draws over the bitmap shared through ShareVar; this activity reads it here
        // and assigns the edited result back to it on confirm.
        mDoodle.setBackground(ShareVar.bmp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An activity only receives touch events that no view consumed; forwarding them lets the
        // Doodle react to touches outside its own bounds too.
        return mDoodle.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mode_picker:
                showModeDialog();
                break;
            case R.id.color_picker:
                showColorDialog();
                break;
            case R.id.size_picker:
                showSizeDialog();
                break;
            case R.id.undo:
                mDoodle.back();
                break;
            case R.id.yes:
                // The shared full-size bitmap is replaced with the edited result before the
                // display copy is derived from it.
                ShareVar.bmp = mDoodle.getBitmap();
                // The result is written to a temporary file so the smaller display copy can be
                // decoded from that file; the file is deleted only after the decode below.
                String uriString = Utils.saveImageTemporary(ShareVar.bmp);
                // 显示宽度取屏幕宽度的一半
                float dispScaleX = 0.5f * getResources().getDisplayMetrics().widthPixels;
                int width = ShareVar.bmp.getWidth();
                int height = ShareVar.bmp.getHeight();
                // Example: on a 1080 px wide screen the target width is 540; for a 1000 x 10000
                // bitmap the height would be 540 * 10000 / 1000 = 5400, above 4096, so the width
                // becomes 4096 * 1000 / 10000 = 409.6 and the request below is 409 wide and about
                // 4096 high.
                if((int)(dispScaleX * height / width) > MAX_HEIGHT){
                    //显示高度超过最大高度时，按比例缩小显示宽度
                    System.out.println("longer than max height");
                    dispScaleX = (float) MAX_HEIGHT * width / height;
                }
                // Recycling the previous display copy frees its pixel memory before a new one is
                // assigned, and nulling the field keeps a recycled bitmap from being reached
                // through ShareVar.
                if(ShareVar.smallBmp != null){
                    ShareVar.smallBmp.recycle();
                    ShareVar.smallBmp = null;
                }
                // The target height is recomputed from the possibly reduced width, so both
                // requested dimensions keep the source aspect ratio.
                ShareVar.smallBmp = Utils.decodeSampledBitmapFromFile(Uri.parse(uriString).getPath(), (int)dispScaleX, (int)(dispScaleX * height / width));
                System.out.println("(int)(dispScaleX):" + (int)dispScaleX + " (int)(dispScaleX * height / width):" + (int)(dispScaleX * height / width));
                System.out.println("resultImageForDisplay.getHeight():"+ShareVar.smallBmp.getHeight());
                // Has to run after the decode, which reads the temporary file by its path.
                Utils.deleteImageTemporary();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.no:
                // Cancel calls clear on the Doodle and does not assign ShareVar.bmp, yet still
                // reports RESULT_OK.
                mDoodle.clear();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with the same steps as the cancel button: clear the
        // Doodle, set RESULT_OK, finish.
        System.out.println("onBackPressed()");
        mDoodle.clear();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Lists the four editing modes; the click handler identifies the chosen row by its drawable
     * id, so each Item in this list needs a distinct image.
     */
    private void showModeDialog() {
        if (mModeDialog == null) {
            ArrayList<Item> list = new ArrayList<>();
            list.add(new Item(R.drawable.brush, getString(R.string.mode_brush)));
            list.add(new Item(R.drawable.hand, getString(R.string.mode_move)));
            list.add(new Item(R.drawable.cut, getString(R.string.mode_cut)));
            list.add(new Item(R.drawable.text, getString(R.string.mode_text)));
            CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, list);
            ListView listView = new ListView(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item selectItemMode = (Item) parent.getItemAtPosition(position);
                    switch (selectItemMode.getImageResource()) {
                        case R.drawable.brush:
                            mDoodle.setEditable(true);
                            mDoodle.setType(Doodle.ActionType.Path);
                            mode_picker.setImageResource(R.drawable.brush);
                            break;
                        case R.drawable.hand:
                            // Move mode only turns editing off and leaves the previous action type
                            // in place; the other entries each set the type again when editing is
                            // turned back on.
                            mDoodle.setEditable(false);
                            mode_picker.setImageResource(R.drawable.hand);
                            break;
                        case R.drawable.cut:
                            mDoodle.setEditable(true);
                            // The cut entry maps to the ScreenWidthRect action type.
                            mDoodle.setType(Doodle.ActionType.ScreenWidthRect);
                            mode_picker.setImageResource(R.drawable.cut);
                            break;
                        case R.drawable.text:
                            mDoodle.setEditable(true);
                            mDoodle.setType(Doodle.ActionType.Text);
                            mode_picker.setImageResource(R.drawable.text);
                            break;
                    }
                    // mModeDialog is assigned below, after this listener is created, but a click
                    // can only arrive once the dialog exists and is shown.
                    mModeDialog.dismiss();
                }
            });
            mModeDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_mode))
                    .setView(listView).create();
        }
        mModeDialog.show();

    }

    /**
     * Each size entry shows only an icon with a blank label; the entries map to 5, 10 and 15 dp,
     * converted to pixels through dip2px.
     */
    private void showSizeDialog() {
        if (mPaintDialog == null) {
            ArrayList<Item> list = new ArrayList<>();
            list.add(new Item(R.drawable.line_thin, getString(R.string.blank)));
            list.add(new Item(R.drawable.line_middle, getString(R.string.blank)));
            list.add(new Item(R.drawable.line_thick, getString(R.string.blank)));
            CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, list);
            ListView listView = new ListView(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item selectItemSize = (Item) parent.getItemAtPosition(position);
                    switch (selectItemSize.getImageResource()) {
                        case R.drawable.line_middle:
                            mDoodle.setSize(dip2px(10));
                            size_picker.setImageResource(selectItemSize.getImageResource());
                            break;
                        case R.drawable.line_thick:
                            mDoodle.setSize(dip2px(15));
                            size_picker.setImageResource(selectItemSize.getImageResource());
                            break;
                        case R.drawable.line_thin:
                            mDoodle.setSize(dip2px(5));
                            size_picker.setImageResource(selectItemSize.getImageResource());
                            break;
                    }
                    mPaintDialog.dismiss();
                }
            });
            mPaintDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_paint))
                    .setView(listView).create();
        }
        mPaintDialog.show();
    }

    /**
     * Each color entry pairs a circle icon with a hex color string passed to setColor, and the
     * color button then shows the chosen circle.
     */
    private void showColorDialog() {
        if (mColorDialog == null) {
            ArrayList<Item> list = new ArrayList<Item>();
            list.add(new Item(R.drawable.circle_red, getString(R.string.blank)));
            list.add(new Item(R.drawable.circle_green, getString(R.string.blank)));
            list.add(new Item(R.drawable.circle_blue, getString(R.string.blank)));
            list.add(new Item(R.drawable.circle_grey, getString(R.string.blank)));
            CustomAdapter adapter = new CustomAdapter(getApplicationContext(), 0, list);
            ListView listView = new ListView(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item selectItemColor = (Item) parent.getItemAtPosition(position);
                    switch (selectItemColor.getImageResource()) {
                        case R.drawable.circle_red:
                            mDoodle.setColor("#ff0000");
                            color_picker.setImageResource(selectItemColor.getImageResource());
                            break;
                        case R.drawable.circle_green:
                            mDoodle.setColor("#00ff00");
                            color_picker.setImageResource(selectItemColor.getImageResource());
                            break;
                        case R.drawable.circle_blue:
                            mDoodle.setColor("#0000ff");
                            color_picker.setImageResource(selectItemColor.getImageResource());
                            break;
                        case R.drawable.circle_grey:
                            mDoodle.setColor("#ffffff");
                            color_picker.setImageResource(selectItemColor.getImageResource());
                            break;
                    }
                    mColorDialog.dismiss();
                }
            });
            mColorDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_color))
                    .setView(listView).create();
        }
        mColorDialog.show();
    }

    /**
     * Renders each Item as an icon plus label from the custom_listview layout; because getView is
     * overridden, the resource id 0 given to the super constructor is not used for rows.
     */
    public class CustomAdapter extends ArrayAdapter<Item> {
        private LayoutInflater inflater;

        public CustomAdapter(Context context, int resource, List<Item> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);
            View view = convertView;
            // Reuses the row view the ListView hands back when there is one and inflates only
            // otherwise; inflating with a null parent means layout params on the row layout's root
            // are not applied.
            if (view == null)
                view = inflater.inflate(R.layout.custom_listview, null);
            ImageView img = view.findViewById(R.id.list_img);
            img.setImageResource(item.getImageResource());
            TextView stringitem = view.findViewById(R.id.string_item);
            stringitem.setText(item.getStringItem());
            return view;
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating, e.g.
     * 10 dp at density 2.0 gives 20.5, truncated to 20, and 5 dp at density 1.5 gives 8.
     */
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Row model for the picker dialogs: the image id doubles as the key the click handlers switch
     * on, while the string is only displayed.
     */
    public class Item {
        private String stringItem;
        private int imageId;

        public Item() {
        }

        public void setStringItem(String stringItem) {
            this.stringItem = stringItem;
        }

        public String getStringItem() {
            return stringItem;
        }

        public void setImageResource(int imageId) {
            this.imageId = imageId;
        }

        public int getImageResource() {
            return imageId;
        }

        public Item(int image, String item) {
            this.imageId = image;
            this.stringItem = item;
        }

    }
}
