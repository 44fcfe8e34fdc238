/*
 * Supplies one center-cropped image cell per file path for a grid, recycling cell views and
 * letting Glide fill each cell from its path. The adapter keeps the caller's list and reads it on
 * every call, so the list and the grid must change together.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Grid cells showing each image file with Glide.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> paths;

    public ImageGridAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // The height is 120 density-independent pixels turned into pixels, e.g. 120 × 2.0 on a
            // density-2 screen gives 240, with the cast dropping any fraction.
            int size = (int) (120 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Runs for fresh and recycled cells alike, so a reused view is pointed at its new path.
        Glide.with(context).load(paths.get(position)).into(imageView);
        return imageView;
    }
}
