/*
 * Shows one article chosen elsewhere. onCreate reads the "id" and "title" extras from the
 * launching intent, uses the title as the page title and hands the id to a one-page ViewPager,
 * whose SectionsPagerAdapter passes it to an f_single_articulo fragment as an argument. The
 * options menu adds a share action whose text comes from the same title, an about dialog, a reload
 * that restarts the activity with its own intent, and Up navigation to ArticulosActivity.
 * mViewPager is static so changeFragment can switch pages from outside, which works only after
 * some instance has run onCreate.
 */
package belteza.games.miscuentas;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import java.util.Locale;

import belteza.games.miscuentas.fragments.f_single_articulo;

public class SingleArticuloActivity extends Activity implements ActionBar.TabListener {

    // 0. ViewPager
    static ViewPager mViewPager;
    /**
     * Created in onCreate; its getItem reads art_id from the enclosing activity whenever it builds
     * the page.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    // data id and title
    private String art_id, art_title;
    /**
     * Reassigned each time the options menu is created; it carries the share intent built from
     * art_title.
     */
    private ShareActionProvider mShareActionProvider;

    // ChangeFragment by number
    public static void changeFragment(int fragm) {
        // Static, so callers need no reference to the activity; it drives the pager of the most
        // recently created instance, and with the adapter's single page only index 0 names a real
        // page.
        Log.d("MC", "ChangeFragment!");
        mViewPager.setCurrentItem(fragm);
    }

    // ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_articulo);

        // Recoger datas de los Bundles
        Bundle extras = getIntent().getExtras();
        // With no extras, art_id and art_title stay null: the fragment then gets a null "art_id"
        // argument, and the share text begins with the word "null" through string concatenation.
        if (extras != null) {
            art_id = extras.getString("id");
            art_title = extras.getString("title");
            Log.d("MC", "Bundles! " + art_id + " " + art_title);
            //ponemos titulo de la pagina
            setTitle(art_title);
        } else Log.d("MC", "No Bundles :(");

        ActionBar actionBar = getActionBar();
        // Standard mode shows no tabs and none are added here, so the TabListener callbacks below
        // have nothing to react to.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Setup Fragments ViewPager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        // The adapter is set only after the extras are read, because building page 0 through
        // getItem copies art_id into the fragment's arguments.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    // ShareProvider
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider comes from the menu item declared in R.menu.share, so the item must declare
        // a ShareActionProvider or this cast fails.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();

        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_SEND);
        // The text is fixed when the menu is built, so a later change to art_title shows up only
        // after the menu is recreated.
        myIntent.putExtra(Intent.EXTRA_TEXT, art_title + " en http://www.revista.example");
        myIntent.setType("text/plain");
        mShareActionProvider.setShareIntent(myIntent);

        return true;
    }

    // CALL MENU ITEMS
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled ids fall through to return true. Share and unknown ids go to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("About");
            alert.setMessage("Revista Demo\r\n\r\nDeveloped by Example Studio\r\nIcons by IcoMoon.io");

            // A null listener means the button only closes the dialog.
            alert.setPositiveButton("Aceptar", null);

            alert.show();
        } else if (id == R.id.menu_item_share) {
            // the ShareActionProvider shares
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_reload) {
            // Restarting with the same intent reads the same id and title again and rebuilds the
            // fragment from scratch.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, ArticulosActivity.class);

            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.from(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntent(new Intent(this, LoginActivity.class))
                        // Navigate up to the closest parent
                        .addNextIntent(upIntent)
                        .startActivities();
                // Finishing removes this instance, so the rebuilt stack of login screen and
                // article list is what Back walks through.
                finish();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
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


///////////////////////////////////////////////////////////////////////////////////////////

    // PAGE ADAPTER
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Obliga a recrear los fragments al actualizar
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            //getItem is called to instantiate the fragment for the given page.

            Fragment fragment = new f_single_articulo();
            // The key "art_id" is the name the fragment looks up. With a null art_id the argument
            // is stored as null.
            Bundle args = new Bundle();
            args.putString("art_id", art_id);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 1 total page.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the device's default locale. Case 1 is never requested
            // while getCount returns 1, and any other position gets null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.main_title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.main_title_section2).toUpperCase(l);
            }
            return null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////

    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // Obliga a recrear los fragments al actualizar
            return POSITION_NONE;
        }

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Only position 0 gets a fragment, built through the factory with section number
            // position + 1, that is 1. Every other position yields null.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = f_single_articulo.newInstance(position + 1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
