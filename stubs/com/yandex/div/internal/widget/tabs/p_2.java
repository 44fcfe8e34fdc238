// Stand-in for the div library's tab pager: a ViewPager.
package com.yandex.div.internal.widget.tabs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class p_2 extends ViewPager {
    public p_2(Context context) {
        super(context);
    }

    public p_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
