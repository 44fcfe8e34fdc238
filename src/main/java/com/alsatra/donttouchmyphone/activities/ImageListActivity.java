/*
 * Lists the files in the DontTouchMyPhone_Intruders folder under public DCIM as a grid, newest
 * first, and opens ImagePreviewActivity for the tapped one. loadImages fills the static imagePaths
 * list, which backs the grid adapter and is sent whole, with the chosen index, to the preview.
 * This screen then finishes; the preview starts a new one to come back.
 */
package com.alsatra.donttouchmyphone.activities;

import adapters.ImageGridAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.alsatra.donttouchmyphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import base.BaseActivity;

public class ImageListActivity extends BaseActivity {
    private final String logTag = ImageListActivity.class.getSimpleName();
    /**
     * Static, so the list is shared by every instance and outlives the activity. loadImages clears
     * it at the start of each onCreate.
     */
    public static ArrayList<String> imagePaths = new ArrayList<>();
    public static int selectedIndex = -1;
    /**
     * Index of the last tapped grid item, stored by the click listener for openImagePreview to
     * send.
     */
    private int position = 0;
    ImageGridAdapter adapter;
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_list);

        selectedIndex = -1;

        // Must run before the adapter is built so the grid starts with the current files.
        loadImages();

        gridView = findViewById(R.id.grid_view);
        adapter = new ImageGridAdapter(this, imagePaths);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageListActivity.this.position = position;
                openImagePreview();
            }
        });
    }


    private void openImagePreview() {
        Intent intent = new Intent(this, ImagePreviewActivity.class)
                .putExtra("imageIndex", position)
                .putExtra("imageArray", imagePaths);
        startActivity(intent);
        finish();
    }

    /**
     * Load images from the folder under public DCIM directory
     */
    public void loadImages() {
        imagePaths.clear();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        path += File.separator + "DontTouchMyPhone_Intruders";
        File directory = new File(path);

        File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and sorting is
        // skipped then.
        if (files != null) {
            // Newest first: a larger lastModified sorts earlier, so times 200 and 100 give the 200
            // file first. Equal times compare as 0 and keep their listing order, because
            // Arrays.sort on objects is stable.
            Arrays.sort(files, new Comparator<Object>()
            {
                @Override
                public int compare(Object o1, Object o2) {

                    if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // Subfolders are left out. A missing folder or null listing shows a toast, while an
        // existing but empty folder shows an empty grid with no toast.
        if (directory.exists() && files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (file.isFile()) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }
        }
        else {
            Toast.makeText(this, "No image available", Toast.LENGTH_SHORT).show();
        }
    }
}
