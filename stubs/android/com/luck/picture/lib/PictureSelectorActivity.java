// Stand-in for the PictureSelector image picker (com.luck.picture.lib, not served by any registry): the picker screen.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's images (MediaStore, newest first) by file name in a grid; the user checks up
 * to the maximum and confirms, and the checked files go back as LocalMedia.
 */
public class PictureSelectorActivity extends Activity {

    static final String EXTRA_MIME_TYPE = "picture_mime_type";
    static final String EXTRA_THEME = "picture_theme";
    static final String EXTRA_MAX = "picture_max";
    static final String EXTRA_MIN = "picture_min";
    static final String EXTRA_COLUMNS = "picture_columns";

    private final ArrayList<String> paths = new ArrayList<String>();
    private GridView grid;
    private Button confirm;
    private int max;
    private int min;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeId = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra(EXTRA_MAX, 9);
        min = getIntent().getIntExtra(EXTRA_MIN, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        confirm = new Button(this);
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        grid = new GridView(this);
        grid.setNumColumns(Math.max(1, getIntent().getIntExtra(EXTRA_COLUMNS, 4)));
        grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        loadImages();
        ArrayList<String> names = new ArrayList<String>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        // Each item shows only the file name, with no thumbnail, whereas the library's grid shows
        // each image.
        grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (grid.getCheckedItemCount() > max) {
                    grid.setItemChecked(position, false);
                    Toast.makeText(PictureSelectorActivity.this, "你最多可以选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                }
                showCount();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        showCount();
    }

    private void loadImages() {
        // The mime type passed in the intent is never read here, so only images are listed
        // whatever kind was asked for; the library also lists video or audio when another kind is
        // chosen.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    paths.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void showCount() {
        confirm.setText("完成(" + grid.getCheckedItemCount() + "/" + max + ")");
    }

    private void confirm() {
        ArrayList<LocalMedia> result = new ArrayList<LocalMedia>();
        for (int i = 0; i < paths.size(); i++) {
            if (grid.isItemChecked(i)) {
                result.add(new LocalMedia(paths.get(i)));
            }
        }
        if (result.size() < min) {
            Toast.makeText(this, "最少选择" + min + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(PictureSelector.EXTRA_RESULT_SELECTION, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
