/*
 * Two-page ViewPager adapter: FM radio on page 0 and TV on page 1. instantiateItem records each
 * live fragment in a SparseArray and destroyItem drops it, so getFragment returns only pages that
 * currently exist. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is moved to
 * the resumed state.
 */
package com.zalmevo.tbs.adapter;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.fragment.FmRadioFragment;
import com.zalmevo.tbs.fragment.TvFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public static final int NUM_OF_PAGE = 2;
    public static final int PAGE_FM = 0;
    public static final int PAGE_TV = 1;

    /**
     * Keyed by page position; holds only fragments between instantiateItem and destroyItem.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a page that was never instantiated or has been destroyed. The error-level
     * log runs on every call that finds entries.
     */
    public Fragment getFragment(int position){
        Fragment fragment = null;
        if(fragments != null && fragments.size() > 0){
            Log.e("fragment size", "" + fragments.size());
            fragment = fragments.get(position);
        }
        return fragment;
    }

    public MainPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Any position other than PAGE_TV, 0 included, produces the FM fragment.
        if(position == PAGE_TV) {
            fragment = new TvFragment(MediaType.TV_CHANNEL);
        } else {
            fragment = new FmRadioFragment(MediaType.FM_CHANNEL);
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super may return a fragment the FragmentManager already holds instead of calling
        // getItem, so recording here captures the instance actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_OF_PAGE;
    }

}
