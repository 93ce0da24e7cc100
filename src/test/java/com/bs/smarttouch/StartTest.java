/*
 * Smoke test that launches the main screen and then connects the service, checking that the
 * settings list and style row appear and that the floating button is added and shown at x =
 * screenWidth when no position is saved.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenAndServiceAddsItsButton() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        assertEquals(7, main.getListView().getAdapter().getCount() - 1);
        assertTrue(main.findViewById(R.id.rl_ui_setting).isShown());

        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(service.screenWidth, service.layoutParams.x);
    }
}
