package com.tordafen;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.tordafen.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSignInAndSkipOpensDashboardWithSelectRingPrompt() throws Exception {
        Activity login = AppHost.launch();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.email) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);

        ((Button) login.findViewById(R.id.skip_button)).performClick();
        Activity dashboard = AppHost.follow(login);

        assertEquals(DashboardActivity.class, dashboard.getClass());
        assertEquals(login.getString(R.string.title_select_ring_from_menu), ShadowToast.getTextOfLatestToast());
    }
}
