/*
 * Stand-in for the picker screen of the multi-image picker library: lists the PNG and JPEG files
 * on external storage, lets up to the given count be ticked, and on its done button returns their
 * paths, in the order ticked, as MultiImageSelector.EXTRA_RESULT. Built in code, since the
 * stand-in has no resources of its own. Back returns RESULT_CANCELED.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Walks external storage recursively once in onCreate, sorts the found paths and shows them in a
 * multiple-choice ListView. The click listener keeps selected in step with the checked rows; a
 * tick past the count extra (9 if absent) is unchecked again and a toast is shown. The done button
 * returns selected.
 */
public class MultiImageSelectorActivity extends Activity {
    private final ArrayList<String> files = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int count = getIntent().getIntExtra(MultiImageSelector.EXTRA_COUNT, 9);
        findPictures(Environment.getExternalStorageDirectory());
        Collections.sort(files);

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, selected));
                finish();
            }
        });

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files.get(position);
                if (!listView.isItemChecked(position)) {
                    selected.remove(path);
                } else if (selected.size() < count) {
                    selected.add(path);
                } else {
                    listView.setItemChecked(position, false);
                    Toast.makeText(MultiImageSelectorActivity.this, "At most " + count + " pictures", Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(listView);
        setContentView(layout);
    }

    private void findPictures(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                findPictures(child);
            } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                files.add(child.getAbsolutePath());
            }
        }
    }
}
