/*
 * Supplies the pages of an intro pager: each page is inflated from how_page and given the image
 * and text at its position in two parallel arrays. The inflated view itself is the key the pager
 * tracks, so instantiateItem adds it to the container, isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alsatra.donttouchmyphone.R;

/**
 * The five intro pages, each an image and a line of text.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private static final int[] IMAGES = {R.drawable.how_page_1, R.drawable.how_page_2, R.drawable.how_page_3, R.drawable.how_page_4, R.drawable.how_page_5};
    private static final int[] TEXTS = {R.string.how_page_1, R.string.how_page_2, R.string.how_page_3, R.string.how_page_4, R.string.how_page_5};
    private final Context context;

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count comes from IMAGES alone, so TEXTS must hold at least as many entries or a
        // later page fails with an index error.
        return IMAGES.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.how_page, container, false);
        ((ImageView) page.findViewById(R.id.how_page_image)).setImageResource(IMAGES[position]);
        ((TextView) page.findViewById(R.id.how_page_text)).setText(TEXTS[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
