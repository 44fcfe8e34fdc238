/*
 * Displays one image from the list passed by ImageListActivity and lets the user delete it after
 * confirming in a dialog. onCreate takes the path at imageIndex from imageArray and keeps it in
 * imagePath, which the dialog's OK handler later deletes. On success the dialog closes, a new
 * ImageListActivity is started that rescans the folder, and this one finishes. Without both extras
 * no image is shown and the delete button gets no listener.
 */
package com.alsatra.donttouchmyphone.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alsatra.donttouchmyphone.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import base.BaseActivity;

public class ImagePreviewActivity extends BaseActivity {

    private final String logTag = ImagePreviewActivity.class.getSimpleName();
    /**
     * Set only when both extras are present. The delete dialog that reads it can only be opened
     * from the button wired in that same branch.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        if (getIntent().hasExtra("imageIndex") && getIntent().hasExtra("imageArray")) {
            // The -1 default applies only if imageIndex holds a non-int value, in which case
            // images.get throws IndexOutOfBoundsException.
            int position = getIntent().getIntExtra("imageIndex", -1);
            ArrayList<String> images = getIntent().getStringArrayListExtra("imageArray");
            imagePath = images.get(position);

            ImageView imageView = findViewById(R.id.intruder);
            // Glide loads the file off the main thread and binds it to the view, tied to this
            // activity's lifecycle.
            Glide.with(this).load(imagePath).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Button deleteButton = findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getString(R.string.alert_track);
                    String msg = getString(R.string.alert_track_cont);
                    showDialog(title, msg);
                }
            });
        }

    }

    /**
     * Return to the image list
     */
    private void returnToList() {
        // A new list is started because ImageListActivity finished itself when it opened this
        // preview. Its onCreate rescans the folder, so the deleted file no longer appears.
        Intent intent = new Intent(this, ImageListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * If the file no longer exists, OK deletes and logs nothing, and the dialog closes as any
     * AlertDialog button press does. A failed delete logs its outcome and leaves the user on this
     * image.
     */
    private void showDialog(String title, String msg) {
        new AlertDialog.Builder(ImagePreviewActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File fDelete = new File(imagePath);
                        String message = "";
                        if (fDelete.exists()) {
                            if (fDelete.delete()) {
                                message = "file is deleted";
                                dialog.dismiss();
                                returnToList();
                            } else {
                                message = "file not deleted";
                            }
                            // The outcome text is passed as the log tag, with an empty message.
                            Log.e(message, "");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
