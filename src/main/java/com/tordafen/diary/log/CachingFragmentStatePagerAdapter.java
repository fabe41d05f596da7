/*
 * Keeps a position-to-fragment map alongside a FragmentStatePagerAdapter, so callers can reach the
 * live fragment shown at a page. Entries are added when the pager instantiates a page and removed
 * when it destroys one.
 */
package com.tordafen.diary.log;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachingFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Holds only pages that are currently instantiated; getRegisteredFragment returns null for any
   * other position.
   */
  private SparseArray<Fragment> registeredFragments = new SparseArray<>();

  public CachingFragmentStatePagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removed before the superclass destroys the page, so the map never hands out a fragment that
    // is being torn down.
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  public Fragment getRegisteredFragment(int position) {
    return registeredFragments.get(position);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    registeredFragments.put(position, fragment);
    return fragment;
  }
}
