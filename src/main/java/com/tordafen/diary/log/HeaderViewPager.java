package com.tordafen.diary.log;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The week header pager, a plain ViewPager that layouts can hold. */
public class HeaderViewPager extends ViewPager {

  public HeaderViewPager(Context context) {
    super(context);
  }

  public HeaderViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
