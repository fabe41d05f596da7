/*
 * Robolectric tests of the app's first screens, driven through AppHost: launch gives the sign-in
 * activity, and follow returns the activity the given one started. The path runs sign-in, Skip,
 * dashboard, then from the dashboard's drawer items to the diary and analytics screens and back
 * up.
 */
package com.tordafen;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.tordafen.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSignInAndSkipOpensDashboardWithSelectRingPrompt() throws Exception {
        Activity login = AppHost.launch();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.email) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);

        ((Button) login.findViewById(R.id.skip_button)).performClick();
        // Skip starts the dashboard; follow hands back that started activity so its class and
        // state can be checked.
        Activity dashboard = AppHost.follow(login);

        assertEquals(DashboardActivity.class, dashboard.getClass());
        // On this first start the dashboard prompts, by toast, to select a ring from the menu.
        assertEquals(login.getString(R.string.title_select_ring_from_menu), ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric keeps no task stack to go up in: the up item is taken, and the parent it goes up to is the dashboard. */
    @Test
    public void upOnDiaryAndAnalyticsGoesToTheDashboard() throws Exception {
        Activity login = AppHost.launch();
        login.findViewById(R.id.skip_button).performClick();
        DashboardActivity dashboard = (DashboardActivity) AppHost.follow(login);

        for (int item : new int[]{R.id.nav_diary, R.id.nav_analytics}) {
            dashboard.onNavigationItemSelected(new RoboMenuItem(item));
            AppCompatActivity screen = (AppCompatActivity) AppHost.follow(dashboard);
            // clickMenuItem is true only when the screen handles the up item; the parent intent
            // then names the screen up leads to.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(DashboardActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
        }
    }
}
