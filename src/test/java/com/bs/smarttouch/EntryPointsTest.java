/*
 * Robolectric tests that start ScreenShotActivity and TempActivity directly, with the
 * ScreenCaptureStandIn shadows installed for screen capture. The screenshot flow asks for storage
 * permission with code 2048, then for capture consent with code 1024, then saves a JPEG under
 * Pictures/jscreenshots. In every tested outcome the activity finishes and the service's floating
 * button is visible again. TempActivity reads the change_wifi_state_to and
 * change_bluetooth_state_to extras, with "1" meaning on and "0" off, and then finishes.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;

import com.bs.smarttouch.stubs.ScreenCaptureStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCaptureStandIn.Manager.class, ScreenCaptureStandIn.Projection.class, ScreenCaptureStandIn.Reader.class})
public class EntryPointsTest {

    /** The service's button, hidden as takeScreenshot hides it below API 28. */
    private static FloatingTouchView hiddenButton() throws Exception {
        AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        button.setVisibility(View.GONE);
        return button;
    }

    private static ShadowActivity.IntentForResult consent(ScreenShotActivity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The test's faked results are delivered to this request, so its code must be 1024.
        assertEquals(1024, consent.requestCode);
        return consent;
    }

    /** A screenshot screen whose storage permission the user has just granted. */
    private static ScreenShotActivity permittedScreenShot() {
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        // 2048 is the code the activity asks with, as checked in the refusal test.
        activity.onRequestPermissionsResult(2048, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    /** Once the looper has run, the screen has closed and the service shows its button again. */
    private static void assertCancelled(ScreenShotActivity activity, View button) {
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void screenshotIsSavedAsJpegAndReported() throws Exception {
        FloatingTouchView button = hiddenButton();
        // With the permission granted up front the permission step is skipped, so the first
        // started activity is the consent request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        shadowOf(activity).receiveResult(consent(activity).intent, Activity.RESULT_OK, new Intent());
        AppHost.idle();

        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "jscreenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("screenshot_\\d{8}_\\d{6}\\.jpg"));
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        // The saved shot keeps the full display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, shot.getWidth());
        int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // JPEG is lossy, so the centre pixel only has to be within 3 of the frame colour in red
        // and in green.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(ScreenCaptureStandIn.FRAME_COLOR)) < 4
                && Math.abs(Color.green(pixel) - Color.green(ScreenCaptureStandIn.FRAME_COLOR)) < 4);
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void refusedPermissionOrConsentCancelsAndShowsButton() throws Exception {
        FloatingTouchView button = hiddenButton();
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        assertEquals(2048, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Android passes empty permission and result arrays when a request is interrupted, so this
        // counts as a refusal.
        activity.onRequestPermissionsResult(2048, new String[0], new int[0]);
        assertCancelled(activity, button);

        button.setVisibility(View.GONE);
        activity = permittedScreenShot();
        // A cancelled consent comes back with no data.
        shadowOf(activity).receiveResult(consent(activity).intent, Activity.RESULT_CANCELED, null);
        assertCancelled(activity, button);

        // Consent given, but the shot can't be written: its folder is gone.
        button.setVisibility(View.GONE);
        activity = permittedScreenShot();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "jscreenshots").delete();
        shadowOf(activity).receiveResult(consent(activity).intent, Activity.RESULT_OK, new Intent());
        assertCancelled(activity, button);
    }

    @Test
    public void tempActivityTurnsWifiOnAndBluetoothOff() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Both radios start in the opposite state, so the asserts show that the activity changed
        // them.
        wifi.setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempActivity.class)
                .putExtra("change_wifi_state_to", "1").putExtra("change_bluetooth_state_to", "0");
        TempActivity activity = Robolectric.buildActivity(TempActivity.class, intent).setup().get();
        assertTrue(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The activity finishes on its own once the changes are made.
        assertTrue(activity.isFinishing());

        // A device without Bluetooth: nothing to change.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        intent = new Intent(RuntimeEnvironment.getApplication(), TempActivity.class).putExtra("change_bluetooth_state_to", "1");
        assertTrue(Robolectric.buildActivity(TempActivity.class, intent).setup().get().isFinishing());
    }
}
