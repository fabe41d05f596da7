package com.tordafen.diary.log;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

/**
 * One page per week; the pages are the HeaderFragments made by DiaryLogFragment, keyed by
 * position, so getItem always hands back the same instance for a position.
 */
public class HeaderAdapter extends CachingFragmentStatePagerAdapter {

  private SparseArray<HeaderFragment> headerFragments;

  public HeaderAdapter(FragmentManager fm, SparseArray<HeaderFragment> headerFragments) {
    super(fm);
    this.headerFragments = headerFragments;
  }

  @Override
  public int getCount() {
    return headerFragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return headerFragments.get(position);
  }
}
