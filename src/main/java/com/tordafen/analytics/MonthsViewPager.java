package com.tordafen.analytics;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The month header pager, a plain ViewPager that layouts can hold. */
public class MonthsViewPager extends ViewPager {

    public MonthsViewPager(Context context) {
        super(context);
    }

    public MonthsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
