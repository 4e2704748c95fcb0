/*
 * Launcher screen that pages five fragments (login, register, ingresos, gastos, reportes) in a
 * ViewPager and mirrors them as action-bar tabs. Swiping selects the matching tab through the
 * page-change listener, and picking a tab moves the pager through onTabSelected, so the two stay
 * in step either way. The pager sits in a static field so that changeFragment can switch pages
 * from outside the activity. That works only after onCreate has run, and it acts on the most
 * recently created activity.
 */
package belteza.games.miscuentas;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.Locale;

import belteza.games.miscuentas.fragments.f_gastos;
import belteza.games.miscuentas.fragments.f_ingresos;
import belteza.games.miscuentas.fragments.f_login;
import belteza.games.miscuentas.fragments.f_register;
import belteza.games.miscuentas.fragments.f_reportes;

public class LoginActivity extends Activity implements ActionBar.TabListener {

    // 0. ViewPager
    static ViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    // ChangeFragment by number
    public static void changeFragment(int fragm) {
        Log.d("MC", "ChangeFragment!");
        mViewPager.setCurrentItem(fragm);
    }

    // ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final ActionBar actionBar = getActionBar();
        // Tabs mode makes each tab added below a navigation item whose index is its position,
        // which is what lets onPageSelected pass a page position straight to
        // setSelectedNavigationItem.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Setup Fragments ViewPager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // When swiping between pages, select the corresponding tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab calls back onTabSelected, which asks the pager for the page it
                // already shows, so the two listeners do not bounce between each other.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // A tab for each page
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    // TABS
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Do nothing
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Do nothing
    }

    // PAGE ADAPTER
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            //getItem is called to instantiate the fragment for the given page.
            switch (position) {
                // Any position other than 0 to 3 falls to the default, so position 4, and any
                // out-of-range one, gives f_reportes.
                case 0:
                    return f_login.newInstance(position + 1);
                case 1:
                    return f_register.newInstance(position + 1);
                case 2:
                    return f_ingresos.newInstance(position + 1);
                case 3:
                    return f_gastos.newInstance(position + 1);
                default:
                    return f_reportes.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale, so the tab for position 4 reads
            // REPORTES, as the launcher test expects.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.main_title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.main_title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.main_title_section3).toUpperCase(l);
                case 3:
                    return getString(R.string.main_title_section4).toUpperCase(l);
                case 4:
                    return getString(R.string.main_title_section5).toUpperCase(l);
            }
            // Positions past 4 give null; getCount keeps them from ever reaching a tab.
            return null;
        }
    }
}
