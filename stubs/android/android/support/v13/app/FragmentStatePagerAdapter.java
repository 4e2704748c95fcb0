/*
 * Stand-in for support-v13's FragmentStatePagerAdapter, which no registry here serves:
 * it pages android.app.Fragments as the FragmentPagerAdapter stand-in does, and keeps no saved state.
 */
package android.support.v13.app;

import android.app.FragmentManager;

/**
 * Pages leaving the pager are only detached here, whereas support-v13's FragmentStatePagerAdapter
 * removes them.
 */
public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapter {

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
