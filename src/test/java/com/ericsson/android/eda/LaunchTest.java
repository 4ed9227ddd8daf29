package com.ericsson.android.eda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.AcceptTermsOfUseActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** J1: the launcher's MainActivity binds the library, which opens the main screen. */
    @Test
    public void launcherOpensMainScreenWithDrawer() {
        AppHost host = new AppHost().launch();
        edaMainActivity main = host.find(edaMainActivity.class);
        assertNotNull(main);
        View drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.getWidth() > 0 && drawer.isShown());
        // a new user is first asked to accept the terms
        assertTrue(host.top() instanceof AcceptTermsOfUseActivity);
        System.out.println(host.describe());
    }
}
