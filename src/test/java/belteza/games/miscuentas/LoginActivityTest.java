/*
 * Checks that the launcher pages five screens under action-bar tabs, that changeFragment and tab
 * selection keep pager and tabs in step, and that each page's fragment exists once it is shown.
 */
package belteza.games.miscuentas;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import belteza.games.miscuentas.fragments.f_gastos;
import belteza.games.miscuentas.fragments.f_ingresos;
import belteza.games.miscuentas.fragments.f_login;
import belteza.games.miscuentas.fragments.f_register;
import belteza.games.miscuentas.fragments.f_reportes;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherPagesItsFiveScreensUnderTabs() throws Exception {
        Activity launcher = launch();
        ActionBar bar = launcher.getActionBar();
        ViewPager pager = launcher.findViewById(R.id.pager);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(5, bar.getTabCount());
        assertEquals("REPORTES", bar.getTabAt(4).getText().toString());

        Class<?>[] pages = {f_login.class, f_register.class, f_ingresos.class, f_gastos.class, f_reportes.class};
        // Walking from the last page down makes every step a real page change, so the listener
        // must move the tab each time.
        for (int i = pages.length - 1; i >= 0; i--) {
            LoginActivity.changeFragment(i);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(i, bar.getSelectedNavigationIndex());
            page(launcher, pages[i].asSubclass(Fragment.class));
        }
        // A tab picked on the bar must move the pager through onTabSelected.
        bar.selectTab(bar.getTabAt(3));
        assertEquals(3, pager.getCurrentItem());
    }
}
