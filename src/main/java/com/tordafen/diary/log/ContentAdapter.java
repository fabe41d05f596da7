/*
 * Serves a fixed, caller-supplied list of day fragments to a pager and titles each tab from its
 * position. updateFragments moves every page to a new reference date: for each index it computes
 * that day's title, day number and time window, and pushes them into the existing ContentFragment
 * before the pager is notified.
 */
package com.tordafen.diary.log;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;

import com.tordafen.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentAdapter extends FragmentPagerAdapter {

  /**
   * Replaced by the constructor argument, so the adapter shares the caller's list rather than
   * holding its own copy.
   */
  private List<Fragment> fragments = new ArrayList<>();

  public ContentAdapter(FragmentManager fm, List<Fragment> fragments) {
    super(fm);
    this.fragments = fragments;
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    Calendar day = TimeUtils.getDayForPosition(position);
    return TimeUtils.getTabTitle(day.getTimeInMillis());
  }

  /**
   * Each page gets a window from 06:00:00 on its day to 05:59:59 on the next, so an entry at 02:00
   * counts toward the previous day.
   */
  public void updateFragments(long requestDate) {
    for (int i = 0; i < fragments.size(); i++) {
      // The cast requires every fragment in the list to be a ContentFragment.
      ContentFragment contentFragment = (ContentFragment) fragments.get(i);
      Calendar day = TimeUtils.getDayForPosition(requestDate, i);
      // Title and day number are taken before the calendar is moved to the window bounds below.
      Pair<String, String> fragmentTitle =
          TimeUtils.getFragmentTitle(day.getTimeInMillis());
      int dayNumber = TimeUtils.getDayNumber(day.getTimeInMillis());

      day.set(Calendar.HOUR_OF_DAY, 6);
      day.set(Calendar.MINUTE, 0);
      day.set(Calendar.SECOND, 0);
      long start = day.getTimeInMillis();
      day.add(Calendar.DATE, 1);
      day.set(Calendar.HOUR_OF_DAY, 5);
      day.set(Calendar.MINUTE, 59);
      day.set(Calendar.SECOND, 59);
      long end = day.getTimeInMillis();
      contentFragment.updateUI(fragmentTitle, start, end, dayNumber, i);
    }
    notifyDataSetChanged();
  }
}
