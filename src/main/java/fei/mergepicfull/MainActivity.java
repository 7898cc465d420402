/*
 * Collects pictures into a grid, lets the user reorder, rotate or delete them, and then runs a
 * background thread that merges them and shows the result. Settings are read from
 * SharedPreferences into static ShareVar fields at creation, and pictures come from the image
 * picker, from share intents or from the file list of a bound ScreenshotService. listData holds
 * one PicManager per picture plus a trailing placeholder built from addImage; each added picture
 * fills that placeholder in place and appends a new one. The merge thread, the save path and the
 * share path all report back through the single Handler, which drives two progress dialogs. Saving
 * and sharing encode ShareVar.bmp to a timestamped PNG on a worker thread.
 */
package fei.mergepicfull;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import fei.data.DragGridView;
import fei.data.MyListAdapter;
import fei.data.PicManager;
import fei.data.ShareVar;
import fei.doodle.DoodleActivity;
import fei.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * PicSelectFragment reports the user's choice through the Callbacks methods below, which act on
 * the entry at listViewIndex.
 */
public class MainActivity extends AppCompatActivity implements PicSelectFragment.Callbacks {
    DisplayMetrics dm;
    RelativeLayout rl_up;
    RelativeLayout rl_down;
    RelativeLayout rl_down_buttons;
    ScrollView sv_down;

    LinearLayout ll_mode;
    LinearLayout ll_mode_screenshot;
    LinearLayout ll_mode_openfile;

    /**
     * Grid view of listData; it stays hidden until the user picks a source mode or pictures arrive
     * from a share intent or the service.
     */
    DragGridView gv;

    /**
     * The code keeps the last element as the placeholder "add" entry, so size() - 1 is the number
     * of real pictures.
     */
    List<PicManager> listData;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final int REQUEST_IMAGE = 200;
    MultiImageSelector imgSelector;

    /**
     * Each chunk of this size copied to disk sends one progress message, so a smaller buffer means
     * more messages to the UI thread.
     */
    private final int BUFF_SIZE = 1024;  /* 读写缓冲区的大小 */
    MyListAdapter myListAdapter;
    /**
     * Scratch slot: createSmallImage overwrites it with the latest thumbnail, and each caller
     * copies it into the placeholder entry straight away.
     */
    Bitmap bmpImageForDisplay;
    Bitmap addImage;
    /**
     * Blank image put into ivResult after a clear and while DoodleActivity is open.
     */
    Bitmap voidImage;

    Button btn_calculate;
    Button btn_option;
    Button btn_clear;
    Button btn_save;
    Button btn_share;
    Button btn_rate;

    ProgressDialog pd;
    ProgressDialog pd_save;

    ImageView ivResult;

    /**
     * Measured from the device, unlike ShareVar.statusBar_height, which may hold a value the user
     * set; these two are used only for layout sizes.
     */
    int actually_statusBar_height;
    int actually_actionBar_height;

    /**
     * Result code for DoodleActivity; on RESULT_OK the result view is reloaded from
     * ShareVar.smallBmp.
     */
    private static final int REQUEST_RESULT_SMALL_IMAGE = 300;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 1) {
            // Reads two results, in the order of the two permissions requested below. A cancelled
            // request hands empty arrays.
            System.out.println("read permission: " + grantResults[0] + "  write permission: " + grantResults[1]);
        }
    }

    private boolean showIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before content is added, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Utils is handed this activity as its static context before the Utils helpers below are
        // called.
        Utils.context = this;

        /**
         * 申请读写存储的权限
         */
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                REQUEST_CODE_ASK_PERMISSIONS);

        // The permission request above returns asynchronously, so everything from here on runs
        // before the user has answered; sp must be set before the preference reads below.
        sp = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);

        dm = getResources().getDisplayMetrics();
        // Screen size goes to ShareVar for other classes and for the layout math further down.
        ShareVar.w_screen = dm.widthPixels;
        ShareVar.h_screen = dm.heightPixels;
        System.out.println("w_screen:" + ShareVar.w_screen + " " + "h_screen:" + ShareVar.h_screen);

        // btn_calculate starts CalcThread for 3000 and NoCalcThread for 3001; any other stored
        // value starts no thread.
        ShareVar.mode = sp.getInt("mode", 3000);
        System.out.println("mode: " + ShareVar.mode);
        ShareVar.toleranceError = sp.getFloat("toleranceError", 5000.0F);
        System.out.println("toleranceError: " + ShareVar.toleranceError);
        ShareVar.auto_statusBar_height = sp.getBoolean("auto_statusBar_height", true);
        System.out.println("auto_statusBar_height: " + ShareVar.auto_statusBar_height);
        // When auto is on, the measured height is used and any stored value is ignored; otherwise
        // the stored value wins, with the measured height as the default if none was saved.
        if (ShareVar.auto_statusBar_height) {
            ShareVar.statusBar_height = Utils.getStatusBarHeight(MainActivity.this);
        } else {
            ShareVar.statusBar_height = sp.getInt("statusBar_height", Utils.getStatusBarHeight(MainActivity.this));
        }
        System.out.println("statusBar_height: " + ShareVar.statusBar_height);
        ShareVar.blankLine = sp.getInt("blankLine", 0);
        System.out.println("blankLine: " + ShareVar.blankLine);
        ShareVar.isVertical = sp.getBoolean("isVertical", true);
        System.out.println("isVertical: " + ShareVar.isVertical);

        // Sharing always writes here, while saving writes to ShareVar.path, which defaults to this
        // same folder.
        ShareVar.defaultPath = new File(Environment.getExternalStorageDirectory(), "MergePic").toString();
        ShareVar.path = sp.getString("savePath", ShareVar.defaultPath);
        System.out.println("save path: " + ShareVar.path);

        ShareVar.defaultScreenshotPath = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/";
        ShareVar.screenshotPath = sp.getString("screenshotPath", ShareVar.defaultScreenshotPath);
        System.out.println("screenshot path: " + ShareVar.screenshotPath);

        // One selector is configured once (no camera, multi-select, at most 99 per pick) and
        // reused for every pick.
        imgSelector = MultiImageSelector.create(MainActivity.this);
        imgSelector.showCamera(false);
        imgSelector.multi();
        imgSelector.count(99);

        actually_statusBar_height = Utils.getStatusBarHeight(MainActivity.this);
        actually_actionBar_height = Utils.getActionBarHeight(MainActivity.this);
        System.out.println("actually_statusBar_height:" + actually_statusBar_height + " " + "actually_actionBar_height:" + actually_actionBar_height);

        Drawable noPicDrawable = getResources().getDrawable(R.drawable.nopic);
        Drawable addPicDrawable = getResources().getDrawable(R.drawable.addpic);

        // All of these start as the nopic picture so every view has something to draw before any
        // merge.
        bmpImageForDisplay = Utils.drawableToBitmap(noPicDrawable);
        addImage = Utils.drawableToBitmap(addPicDrawable);
        voidImage = Utils.drawableToBitmap(noPicDrawable);

        ShareVar.bmp = Utils.drawableToBitmap(noPicDrawable);
        ShareVar.smallBmp = Utils.drawableToBitmap(noPicDrawable);

        rl_up = findViewById(R.id.rl_up);

        ll_mode = findViewById(R.id.ll_mode);
        ll_mode_screenshot = findViewById(R.id.ll_mode_screenshot);
        ll_mode_screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stops any running ScreenshotService, starts it again and closes this activity;
                // when the activity is created again, the bind at the end of onCreate collects the
                // service's files.
                stopService(new Intent(MainActivity.this, ScreenshotService.class));
                startService(new Intent(MainActivity.this, ScreenshotService.class));
                finish();
            }
        });
        ll_mode_openfile = findViewById(R.id.ll_mode_openfile);
        ll_mode_openfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                System.out.println("select photo");
                // Replaces the mode chooser with the grid and opens the picker; the chosen paths
                // come back in onActivityResult under REQUEST_IMAGE.
                ll_mode.setVisibility(View.GONE);
                gv.setVisibility(View.VISIBLE);
                imgSelector.start(MainActivity.this, REQUEST_IMAGE);
            }
        });

        gv = findViewById(R.id.myGridView);

        gv.setVisibility(View.GONE);

        rl_down = findViewById(R.id.rl_down);
        // The result panel stays hidden until the handler gets "finish". Its height is 3/5 of the
        // screen minus the measured bars, e.g. (1920 - 72 - 168) * 3 / 5 = 1008 px.
        rl_down.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ShareVar.h_screen - actually_statusBar_height - actually_actionBar_height) * 3 / 5);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl_down.setLayoutParams(params2);

        rl_down_buttons = findViewById(R.id.rl_down_buttons);
        // Buttons take a third of the width and the scroll view the other two thirds to their
        // right, e.g. 360 and 720 px on a 1080 px screen.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ShareVar.w_screen / 3, ViewGroup.LayoutParams.MATCH_PARENT);
        rl_down_buttons.setLayoutParams(params1);

        sv_down = findViewById(R.id.sv_down);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ShareVar.w_screen * 2 / 3, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.rl_down_buttons);
        sv_down.setLayoutParams(params);

        listData = new ArrayList<PicManager>();
        // Seeds the list with the placeholder so the grid starts with just the add entry.
        listData.add(new PicManager("", addImage.getWidth(), addImage.getHeight(), addImage));

        myListAdapter = new MyListAdapter(MainActivity.this, listData);
        gv.setAdapter(myListAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Stored for the fragment callbacks, which act on this position after the dialog
                // closes.
                listViewIndex = position;
                // The last position is the placeholder, so tapping it opens the picker instead of
                // the per-picture dialog.
                if (position == listData.size() - 1) {
                    // Add pic
                    System.out.println("select photo");
                    imgSelector.start(MainActivity.this, REQUEST_IMAGE);
                } else {
                    // Show the config dialog
                    psf = PicSelectFragment.newInstance(listData.get(listViewIndex).getRotationDegree());
                    // The fragment starts with the picture's current rotation; the answer comes
                    // back through onRotationChooser, onDeleteChooser or onCancelChooser.
                    psf.show(getFragmentManager(), null);
                }
            }
        });

        gv.setOnChangedListener(new DragGridView.OnChangedListener() {

            @Override
            public void onChanged(int from, int to) {
                System.out.println("from: " + from + " to:" + to);
                // Only swap when neither end is the placeholder, so the add entry stays last and
                // the list invariant holds.
                if (from < listData.size() - 1 && to < listData.size() - 1) {
                    // swap exchanges just the two positions; entries between them keep their
                    // places.
                    Collections.swap(listData, from, to);
                    myListAdapter.setList(listData);
                    myListAdapter.notifyDataSetChanged();
                }
            }
        });

        btn_calculate = findViewById(R.id.btn_calculate);
        btn_calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // More than two entries means at least two real pictures plus the placeholder.
                if (listData.size() > 2) {
                    calc_index = 0;
                    calc_proc = 0;
                    pd.setProgress(0);
                    // One hundred progress steps per real picture, matching 100 * index + proc in
                    // the handler; three pictures give a maximum of 300.
                    pd.setMax((listData.size() - 1) * 100);
                    if (!pd.isShowing()) {
                        pd.show();
                    }
                    // Both threads get the live list and the handler and report only through
                    // handler messages.
                    if (ShareVar.mode == 3000) {
                        Thread calcThread = new CalcThread(listData, handler);
                        calcThread.start();
                    } else if (ShareVar.mode == 3001) {
                        Thread noCalcThread = new NoCalcThread(listData, handler);
                        noCalcThread.start();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.notEnoughPic), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_option = findViewById(R.id.btn_option);
        btn_option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, OptionActivity.class);
                startActivity(intent);
            }
        });

        btn_clear = findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear
                ivResult.setImageBitmap(voidImage);
                // The adapter is given an empty list first, so the grid holds no entries while
                // their bitmaps are recycled in the loop below.
                myListAdapter.setList(new ArrayList<PicManager>());
                myListAdapter.notifyDataSetChanged();
                // Removes from the front until only the placeholder is left, recycling each
                // removed picture.
                while (listData.size() > 1) {
                    listData.get(0).recycle();
                    listData.remove(0);
                }
                myListAdapter.setList(listData);
                myListAdapter.notifyDataSetChanged();
                rl_down.setVisibility(View.INVISIBLE);
                // Returns the screen to its start state: rl_up fills the parent, the mode chooser
                // shows and the grid is hidden.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rl_up.setLayoutParams(params);
                ll_mode.setVisibility(View.VISIBLE);
                gv.setVisibility(View.GONE);
            }
        });

        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pd_save.setProgress(0);
                pd_save.show();
                // Encoding and writing run off the UI thread; progress comes back as
                // "saveProgress" messages to the handler.
                Thread save_thread = new Thread(saveRun);
                save_thread.start();
            }
        });

        btn_share = findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Uses the same dialog and progress path as save, but the worker then opens a
                // share chooser.
                pd_save.setProgress(0);
                pd_save.show();
                Thread share_thread = new Thread(shareRun);
                share_thread.start();
            }
        });

        btn_rate = findViewById(R.id.btn_rate);
        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String mAddress = "market://details?id=" + getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(mAddress));
                startActivity(marketIntent);
            }
        });

        ivResult = findViewById(R.id.iv_result);
        ivResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, DoodleActivity.class);
                // The result view is blanked while the doodle screen is open and comes back only
                // on RESULT_OK in onActivityResult.
                ivResult.setVisibility(View.INVISIBLE);
                ivResult.setImageBitmap(voidImage);
                startActivityForResult(intent, REQUEST_RESULT_SMALL_IMAGE);

            }
        });

        // Not cancelable, so it stays until the handler dismisses it on "finish", "widthError" or
        // "samePicError".
        pd = new ProgressDialog(MainActivity.this);
        pd.setTitle(getString(R.string.calculating_title));
        pd.setMessage(getString(R.string.calculating_text));
        pd.setCancelable(false);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Its maximum is fixed at 100 below because save progress is sent as a percentage.
        pd_save = new ProgressDialog(MainActivity.this);
        pd_save.setTitle(getString(R.string.saving_result));
        pd_save.setMessage(getString(R.string.calculating_text));
        pd_save.setCancelable(false);
        pd_save.setIndeterminate(false);
        pd_save.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        calc_index = 0;
        calc_proc = 0;

        pd.setProgress(0);
        pd_save.setProgress(0);
        pd_save.setMax(100);

        // The intro shows on each launch until "noshow" is pressed, which stores false; "close"
        // only hides it for now.
        showIntro = sp.getBoolean("showIntro", true);
        if (showIntro) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.help))
                    .setMessage(getString(R.string.info) + "\n\n" + getString(R.string.seekbar_info))
                    .setPositiveButton(getString(R.string.noshow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("set not showing intro");
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("showIntro", false);
                            // commit writes synchronously, so the flag is on disk before the
                            // dialog closes.
                            editor.commit();
                        }
                    })
                    .setNegativeButton(getString(R.string.close), null).show();
        }

        // Get intent, action and MIME type
        System.out.println("process intent onCreate start");
        // Share intents are read only here, at creation, from the intent that started the
        // activity.
        Intent onCreateIntent = getIntent();
        String onCreateAction = onCreateIntent.getAction();
        String onCreateType = onCreateIntent.getType();

        if (Intent.ACTION_SEND.equals(onCreateAction) && onCreateType != null) {
            System.out.println("get ACTION_SEND onCreate");
            if ("text/plain".equals(onCreateType)) {
                handleSendText(onCreateIntent); // Handle text being sent
            } else if (onCreateType.startsWith("image/")) {
                handleSendImage(onCreateIntent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(onCreateAction) && onCreateType != null) {
            System.out.println("get ACTION_SEND onCreate");
            if (onCreateType.startsWith("image/")) {
                handleSendMultipleImages(onCreateIntent); // Handle multiple images being sent
            }
        }

        System.out.println("process intent onCreate over");

        // Final so the connection callback can use it to stop the service after reading its files.
        final Intent screenshotIntent = new Intent(this, ScreenshotService.class);
        // The connection object is made once and reused by both bindService and the unbind in
        // onDestroy.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    System.out.println("onServiceConnected");
                    isBound = true;
                    // The cast expects the service to return its ScreenshotBinder from onBind.
                    ScreenshotService.ScreenshotBinder sb = (ScreenshotService.ScreenshotBinder) binder;
                    List<String> mFiles = sb.getFiles();
                    // Only a non-empty file list replaces the grid; it is cleared the same way the
                    // clear button does it and then refilled.
                    if (mFiles != null && mFiles.size() > 0) {
                        myListAdapter.setList(new ArrayList<PicManager>());
                        myListAdapter.notifyDataSetChanged();
                        while (listData.size() > 1) {
                            listData.get(0).recycle();
                            listData.remove(0);
                        }
                        System.out.println("have pics");
                        ll_mode.setVisibility(View.GONE);
                        gv.setVisibility(View.VISIBLE);
                        // Same fill-the-placeholder-then-append step as onActivityResult, once per
                        // screenshot path.
                        for (String path : mFiles) {
                            System.out.println("all_path: " + path);
                            BitmapFactory.Options opt = createSmallImage(path);
                            listData.get(listData.size() - 1).setBitmapForDisplay(bmpImageForDisplay);
                            listData.get(listData.size() - 1).setBitmapPath(path);
                            listData.get(listData.size() - 1).setBitmapOriginalSize(opt.outWidth, opt.outHeight);
                            listData.add(new PicManager("", addImage.getWidth(), addImage.getHeight(), addImage));
                        }
                        myListAdapter.setList(listData);
                        myListAdapter.notifyDataSetChanged();
                    }

                    // One-shot handoff: after reading the files the activity unbinds at once and
                    // stops the service.
                    isBound = false;
                    unbindService(this);

                    stopService(screenshotIntent);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    System.out.println("onServiceDisconnected");
                    isBound = false;

                }
            };
        }

        // BIND_AUTO_CREATE creates the service if it is not running, so each creation asks it for
        // files.
        if (!isBound) {
            bindService(screenshotIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Position last tapped in the grid; the fragment callbacks read it.
     */
    int listViewIndex = 0;

    /**
     * Last reported picture index and percent within that picture; together they give the overall
     * progress.
     */
    int calc_index;
    int calc_proc;
    /**
     * Built while the activity is constructed on the main thread, so every message, even one sent
     * from worker threads, is handled on the UI thread.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The merge and save paths share this handler; a message can carry any subset of keys,
            // and absent keys fall back to false, -1 or 0.
            Bundle data = msg.getData();
            boolean result = data.getBoolean("finish", false);
            boolean widthError = data.getBoolean("widthError", false);
            boolean samePicError = data.getBoolean("samePicError", false);
            int index = data.getInt("index", -1);
            int proc = data.getInt("proc", -1);
            // A new picture index resets the per-picture percent, so progress never counts the
            // previous picture's share twice.
            if (index != -1) {
                calc_index = index;
                calc_proc = 0;
                System.out.println("index:" + index);
            }
            if (proc != -1) {
                calc_proc = proc;
            }
            // E.g. index 1 and proc 40 give 140, against a maximum of 300 for three pictures.
            int process = 100 * calc_index + calc_proc;
            pd.setProgress(process);
            if (widthError) {
                Toast.makeText(MainActivity.this, getString(R.string.widthError), Toast.LENGTH_SHORT).show();
                pd.setProgress(0);
                pd.dismiss();
            }
            if (samePicError) {
                Toast.makeText(MainActivity.this, getString(R.string.samePicError), Toast.LENGTH_SHORT).show();
                pd.setProgress(0);
                pd.dismiss();
            }
            if (result) {
                rl_down.setVisibility(View.VISIBLE);
                ivResult.setImageBitmap(ShareVar.smallBmp);
                ivResult.setVisibility(View.VISIBLE);
                pd.setProgress(0);
                pd.dismiss();

            }
            // A message without "saveProgress" sets the save dialog to 0; reaching 100 resets and
            // closes it.
            int pd_save_progress = data.getInt("saveProgress", 0);
            pd_save.setProgress(pd_save_progress);
            if (pd_save_progress == 100) {
                pd_save.setProgress(0);
                pd_save.dismiss();
            }
            return true;
        }
    });

    /**
     * Writes ShareVar.bmp to the user's save folder; on failure the helper has already shown the
     * toast.
     */
    Runnable saveRun = new Runnable() {
        public void run() {
            if (saveImageToGalleryWithProgress(MainActivity.this.getApplicationContext(), ShareVar.bmp, ShareVar.path) == null) {
                return;
            }
            // Posted to the handler because the Toast has to be shown from the UI thread, not this
            // worker.
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.save_result), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    Runnable shareRun = new Runnable() {
        public void run() {
            // Sharing always writes to the default folder, whatever save path the user chose.
            String uriString = saveImageToGalleryWithProgress(MainActivity.this.getApplicationContext(), ShareVar.bmp, ShareVar.defaultPath);
            if (uriString == null) {
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            // The stream is the file URI string returned by the helper.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.app_select)));
        }
    };

    /**
     * Encodes the bitmap through Utils.Bitmap2InputStream, copies it in BUFF_SIZE chunks to a PNG
     * under path, and sends the percent done after each chunk. It returns the file URI string, or
     * null after a failed or partial write, in which case it has already closed the save dialog
     * and posted a toast. It runs on worker threads and reaches the UI only through the handler.
     */
    private String saveImageToGalleryWithProgress(Context context, Bitmap bmp, String path) {
        String fileName;
        File appDir = new File(path);
        System.out.println(appDir.toString());
        // mkdir creates only the last folder level, so path's parent has to exist already.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name has 14 timestamp digits at one-second resolution, so two saves in the same
        // second use the same file name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        fileName = "MergePic" + str + ".png";
        File file = new File(appDir, fileName);
        InputStream is = Utils.Bitmap2InputStream(bmp);
        int isSize = 0;
        try {
            // The value of available() is taken as the total length for the percentage; if it
            // throws, the size stays 0 and the save counts as failed.
            isSize = is.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        System.out.println("is size: " + isSize);
        int readSize = 0;
        if (isSize > 0) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                int numread = 0;
                byte[] buf = new byte[BUFF_SIZE];
                for (; (numread = is.read(buf)) != -1; ) {
                    fos.write(buf, 0, numread);
                    readSize += numread;
                    // E.g. with 5000 bytes in total, after three 1024-byte chunks it sends 100 *
                    // 3072 / 5000 = 61.
                    sendOnlyIntMsg("saveProgress", 100 * readSize / isSize);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // When nothing or only a part was written, the save dialog is closed, the failure is
        // shown and no URI is broadcast or returned.
        if (isSize == 0 || readSize < isSize) {
            sendOnlyIntMsg("saveProgress", 100);
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }
        // The broadcast asks the media scanner to index the new file so it shows up in the
        // gallery.
        Uri uri = Uri.fromFile(file);
        System.out.println(uri.toString());
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri.toString();
    }

    /**
     * Sends one int under key; safe to call from any thread because the handler queues it to the
     * UI thread.
     */
    private void sendOnlyIntMsg(String key, int value) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt(key, value);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private SharedPreferences sp;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Request code 100 is ignored
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // "select_result" is the list of file paths returned by the picker.
            List<String> all_path = data.getStringArrayListExtra("select_result");
            // Each path fills the current placeholder with its thumbnail, path and original size,
            // then a new placeholder is appended so the add entry stays last.
            for (String path : all_path) {
                System.out.println("all_path: " + path);
                BitmapFactory.Options opt = createSmallImage(path);
                listData.get(listData.size() - 1).setBitmapForDisplay(bmpImageForDisplay);
                listData.get(listData.size() - 1).setBitmapPath(path);
                listData.get(listData.size() - 1).setBitmapOriginalSize(opt.outWidth, opt.outHeight);
                listData.add(new PicManager("", addImage.getWidth(), addImage.getHeight(), addImage));
            }
            myListAdapter.setList(listData);
            myListAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_RESULT_SMALL_IMAGE && resultCode == RESULT_OK) {
            System.out.println("Receive requeset Code 300...............");
            // DoodleActivity is expected to have left its result in ShareVar.smallBmp.
            ivResult.setImageBitmap(ShareVar.smallBmp);
            ivResult.setVisibility(View.VISIBLE);
        }
        System.out.println("requestCode:" + requestCode + " resultCode:" + resultCode + " ...............");
    }


    /**
     * 生成用于显示的缩略图，宽度为屏幕宽度的20%，高度超过4096时按比例缩小
     *
     * @param path
     * @return
     */
    private BitmapFactory.Options createSmallImage(String path) {
        // E.g. on a 1080 px screen the target width is 216. A 1000x30000 image would need 216 *
        // 30000 / 1000 = 6480 rows, more than 4096, so the width shrinks to 4096 * 1000 / 30000 ≈
        // 136.5 and the target becomes about 136 x 4096.
        int IMAGE_MAX_HEIGHT_DISPLAY = 4096;

        // outWidth and outHeight are the original size; the options are returned so callers can
        // record that size with the entry.
        BitmapFactory.Options opt = Utils.getBitmapOptionsFromFile(path);
        int width = opt.outWidth;
        int height = opt.outHeight;
        float dispScaleX = 0.20f * ShareVar.w_screen;
        if ((int) (height * dispScaleX / width) > IMAGE_MAX_HEIGHT_DISPLAY) {
            System.out.println("longer than max height");
            dispScaleX = (float) IMAGE_MAX_HEIGHT_DISPLAY * width / height;
        }
        // The result is not returned: it replaces bmpImageForDisplay, which the caller then reads.
        bmpImageForDisplay = Utils.decodeSampledBitmapFromFile(path, (int) dispScaleX, (int) (height * dispScaleX / width));
        System.out.println("small image created");
        return opt;
    }

    void handleSendText(Intent intent) {
        System.out.println("handleSendText");
        intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Handles one shared image: the URI is resolved to a file path through Utils.getPath and added
     * like a picker result.
     */
    void handleSendImage(Intent intent) {
        System.out.println("handleSendImage");
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ll_mode.setVisibility(View.GONE);
            gv.setVisibility(View.VISIBLE);
            String filePath = Utils.getPath(getApplicationContext(), imageUri);
            BitmapFactory.Options opt = createSmallImage(filePath);
            listData.get(listData.size() - 1).setBitmapForDisplay(bmpImageForDisplay);
            listData.get(listData.size() - 1).setBitmapPath(filePath);
            listData.get(listData.size() - 1).setBitmapOriginalSize(opt.outWidth, opt.outHeight);
            listData.add(new PicManager("", addImage.getWidth(), addImage.getHeight(), addImage));
        }
        myListAdapter.setList(listData);
        myListAdapter.notifyDataSetChanged();
    }

    /**
     * Same as the single-image case for each non-null URI in the list, with one adapter refresh at
     * the end.
     */
    void handleSendMultipleImages(Intent intent) {
        System.out.println("handleSendMultipleImages");
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            ll_mode.setVisibility(View.GONE);
            gv.setVisibility(View.VISIBLE);
            for (Uri imgUri : imageUris) {
                if (imgUri != null) {
                    String filePath = Utils.getPath(getApplicationContext(), imgUri);
                    BitmapFactory.Options opt = createSmallImage(filePath);
                    listData.get(listData.size() - 1).setBitmapForDisplay(bmpImageForDisplay);
                    listData.get(listData.size() - 1).setBitmapPath(filePath);
                    listData.get(listData.size() - 1).setBitmapOriginalSize(opt.outWidth, opt.outHeight);
                    listData.add(new PicManager("", addImage.getWidth(), addImage.getHeight(), addImage));
                }
            }
            myListAdapter.setList(listData);
            myListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog currently open for a grid entry; the callbacks dismiss it.
     */
    PicSelectFragment psf;

    @Override
    public void onRotationChooser(int degree) {
        System.out.println("set rotation degree:" + degree);
        listData.get(listViewIndex).setRotationDegree(degree);
        psf.dismiss();
        myListAdapter.setList(listData);
        myListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteChooser() {
        psf.dismiss();
        // Removing shifts the later entries down by one, and the placeholder stays last.
        listData.remove(listViewIndex);
        myListAdapter.setList(listData);
        myListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelChooser() {
        psf.dismiss();
    }

    @Override
    protected void onDestroy() {
        if (isBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Set true on connect and false after the handoff or on disconnect.
     */
    boolean isBound = false;
    ServiceConnection serviceConnection = null;
}
