/*
 * Shows a five-page image walkthrough with dot indicators and a finish button that appears only on
 * the last page. Pressing finish records the howItWork flag in the sharedTrack preferences and
 * through AppUtils.setHowItWorkSeen. It then opens AntiTheft unless the screen was started with
 * the from_main_activity extra, and closes. A banner ad is requested only in the
 * from_main_activity case; its subscription is kept so onDestroy can dispose it.
 */
package com.alsatra.donttouchmyphone.activities;

import adapters.ImagePagerAdapter;

import helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alsatra.donttouchmyphone.R;
import com.zipoapps.ads.config.PHAdSize;
import com.zipoapps.premiumhelper.util.PHResult;

import base.BaseActivity;
import io.reactivex.disposables.Disposable;

public class HowItWorkActivity extends BaseActivity {

    private final String logTag = HowItWorkActivity.class.getSimpleName();
    private RelativeLayout adContainer;
    private ImagePagerAdapter adapter;
    private ViewPager pager;
    private LinearLayout dotsContainer;
    /**
     * Replaced by a fresh array on every selectDot call. onPageSelected uses its length of 5 to
     * find the last page.
     */
    private TextView[] dots;
    private Button finishButton;
    private SharedPreferences preferences;
    private Disposable adDisposable;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectDot(position);
            // With five dots the last index is 4, so only position 4 shows and enables the finish
            // button. Other pages hide it while keeping its layout space.
            if (position == dots.length - 1) {
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setEnabled(true);
            } else {
                finishButton.setVisibility(View.INVISIBLE);
                finishButton.setEnabled(false);
            }
        }

    };

    // Rebuilds the indicator dots and highlights the selected one
    private void selectDot(int idx) {
        // The dot count is fixed at 5, so idx must be between 0 and 4 or dots[idx] throws
        // ArrayIndexOutOfBoundsException.
        dots = new TextView[5];
        dotsContainer.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.blue_light_alpha));
            dotsContainer.addView(dots[i]);
        }
        // Every dot is first drawn in the light color, then only the selected one is repainted
        // white.
        if (dots.length > 0) dots[idx].setTextColor(
                getResources().getColor(R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how);

        // Only the presence of the extra matters, not its value.
        boolean fromMainActivity = getIntent().hasExtra("from_main_activity");

        preferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        pager = findViewById(R.id.pager);
        dotsContainer = findViewById(R.id.dots);

        finishButton = findViewById(R.id.how_anti_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("howItWork", true);
                editor.apply();
                AppUtils.setHowItWorkSeen(true);
                // When launched from the main activity, finishing returns the user there.
                // Otherwise the walkthrough hands over to AntiTheft.
                if (!fromMainActivity) {
                    Intent intent = new Intent(getApplicationContext(), AntiTheft.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        adapter = new ImagePagerAdapter(this);
        pager.setAdapter(adapter);

        // Draws the dots with page 0 highlighted, because the page listener is attached only
        // afterwards.
        selectDot(0);

        pager.addOnPageChangeListener(pageChangeListener);

        adContainer = findViewById(R.id.ad_container);

        if (fromMainActivity) {
            loadBannerAd();
        }
    }

    /**
     * Declared to throw Exception so the method reference fits RxJava's Consumer, whose accept
     * method may throw.
     */
    private void loadAdView(PHResult<View> result) throws Exception {
        // Only a Success result carries a view. Any other result just empties the container.
        if (result instanceof PHResult.Success) {
            View view = ((PHResult.Success<View>) result).getValue();
            adContainer.removeAllViews();
            adContainer.addView(view);
            adContainer.setVisibility(View.VISIBLE); // Show on success
        } else {
            adContainer.removeAllViews();
        }
    }

    /**
     * Runs when the banner request ends in an error. It only clears the container and leaves its
     * visibility unchanged.
     */
    private void hideAdOnError(Throwable throwable) throws Exception {
        adContainer.removeAllViews();
    }

    private void loadBannerAd() {
        adContainer.removeAllViews();
        // The subscription is stored so onDestroy can dispose it, which stops these callbacks from
        // touching adContainer after the activity is gone.
        adDisposable = AppUtils.requestBanner(PHAdSize.adaptiveAnchoredBanner(this))
                .subscribe(this::loadAdView, this::hideAdOnError);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adDisposable stays null when no banner was requested, meaning the screen was not opened
        // from the main activity.
        if (adDisposable != null && !adDisposable.isDisposed()) {
            adDisposable.dispose();
        }
    }
}
