/*
 * Robolectric tests of SmartTouchService driven as a user would drive it: preferences are seeded,
 * the service is connected through AppHost, and touches, broadcasts, accessibility events and
 * named actions are fed in while time is let pass with AppHost.idleFor. Results are read from the
 * shadow's record of global actions, the floating button's layout parameters and visibility, saved
 * preferences, system managers and the root command log. The WindowContentStandIn shadow is
 * installed for each test.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bs.smarttouch.stubs.WindowContentStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowContentStandIn.class)
public class ServiceTest {

    private SharedPreferences preferences;

    @Before
    public void readPreferences() {
        // Read fresh for each test so a test can seed values before connectService, which reads
        // them when the service starts.
        preferences = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
    }

    private static int lastGlobalAction(SmartTouchService service) {
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        // -1 means no global action has run yet, which lets a test check that a tap is still
        // waiting.
        return actions.isEmpty() ? -1 : actions.get(actions.size() - 1);
    }

    private static void tap(View button) {
        // Both events carry the current uptime and no time passes between them, so this is a quick
        // tap, not a long press.
        button.dispatchTouchEvent(TouchEvents.down(100, 200));
        button.dispatchTouchEvent(TouchEvents.up(100, 200));
    }

    /** A fling from (100, 200) by (dx, dy) in 20 ms. */
    private static void swipe(View button, float dx, float dy) {
        // The move goes halfway, so swipe(button, 10, -100) passes from (100, 200) through (105,
        // 150) to (110, 100) within 20 ms; the idle at the end lets posted actions run.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 200 + dy / 2, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 200 + dy, 0));
        AppHost.idle();
    }

    /** A style-dialog switch as the dialog broadcasts it. */
    private static void changeSwitch(String key, boolean enabled) {
        // Uses the same broadcast the style dialog sends, with the value as a boolean extra, then
        // idles so the receiver has updated the service before the test goes on.
        AppHost.context().sendBroadcast(new Intent("action_adj_dialog_setting_changed")
                .putExtra("key_changed", key).putExtra("key_new_value", enabled));
        AppHost.idle();
    }

    /** Long-presses the button at (100, 200) and drags it to (x, y). */
    private static void longPressDrag(SmartTouchService service, View button, float x, float y) {
        button.dispatchTouchEvent(TouchEvents.down(100, 200));
        // Waiting longPressTime turns the press into a long press before the move; since the press
        // began at (100, 200), the button's new x and y are the drag point minus 100 and 200, so
        // (20, 20) gives x = -80.
        AppHost.idleFor(service.longPressTime);
        button.dispatchTouchEvent(TouchEvents.move(x, y));
        button.dispatchTouchEvent(TouchEvents.up(x, y));
    }

    private static int pixel(View button) {
        // Samples the pixel at (15, 48) to tell icons apart; the button must be an ImageView
        // showing a BitmapDrawable.
        return ((BitmapDrawable) ((android.widget.ImageView) button).getDrawable()).getBitmap().getPixel(15, 48);
    }

    @Test
    public void buttonAppearsAtSavedPositionWithChosenLook() throws Exception {
        preferences.edit().putInt("layout_x_port", 40).putInt("layout_y_port", 90).putInt("button_size", 15)
                .putInt("button_alpha", 200).putString("cur_def_icon", "icon3").commit();
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(90, params.y);
        // A saved button_size of 15 gives a width of 40 dp in pixels.
        assertEquals(FloatIconManager.getInstance().dpToPx(service, 40), params.width);
        assertEquals(200, button.getImageAlpha());
        // icon3 must load float_icon_transparent_3, compared by the sampled pixel.
        assertEquals(((BitmapDrawable) service.getDrawable(R.drawable.float_icon_transparent_3)).getBitmap().getPixel(15, 48), pixel(button));
    }

    @Test
    public void gesturesRunTheirActions() throws Exception {
        preferences.edit().putString("pref_key_single_click", "notification").putString("pref_key_double_click", "recents")
                .putString("pref_key_long_press", "lock").putString("pref_key_swap_up", "splitscreen")
                .putString("pref_key_swap_left", "back").putString("pref_key_swap_right", "recents").commit();
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();

        // A single tap is not acted on at once, since a second tap could still follow.
        tap(button);
        assertEquals(-1, lastGlobalAction(service));
        // After 220 ms with no second tap, the single-click action runs.
        AppHost.idleFor(220);
        assertEquals(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, lastGlobalAction(service));

        // Two taps 100 ms apart make one double-click action, not two single clicks, so only one
        // action is added.
        tap(button);
        AppHost.idleFor(100);
        tap(button);
        AppHost.idleFor(220);
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, lastGlobalAction(service));
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());

        // The count of 3 shows that the release after a long press does not also fire a single
        // click.
        button.dispatchTouchEvent(TouchEvents.down(100, 200));
        AppHost.idleFor(service.longPressTime);
        button.dispatchTouchEvent(TouchEvents.up(100, 200));
        AppHost.idleFor(220);
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, lastGlobalAction(service));
        assertEquals(3, shadowOf(service).getGlobalActionsPerformed().size());

        // (10, -100) counts as up, (-100, 20) as left and (100, -20) as right.
        swipe(button, 10, -100);
        assertEquals(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, lastGlobalAction(service));
        swipe(button, -100, 20);
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, lastGlobalAction(service));
        swipe(button, 100, -20);
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, lastGlobalAction(service));
        // Too short, and a perfect diagonal: nothing.
        swipe(button, 40, 0);
        swipe(button, 100, 100);
        // Six is the three tap and press actions plus the three swipes above, so neither of the
        // last two flings added one.
        assertEquals(6, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void hidingAndShowingAgain() throws Exception {
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        // A long downward fling hides the button while manual hide is on.
        swipe(button, 0, 300);
        assertEquals(View.GONE, button.getVisibility());
        NotificationManager notifications = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The hidden button leaves a notification with id 25278, whose content intent shows the
        // button again.
        shadowOf(notifications).getNotification(25278).contentIntent.send();
        AppHost.idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        // temp_hide: back after the temporary-hide time.
        service.performAction("temp_hide");
        assertEquals(View.GONE, button.getVisibility());
        // The button must be back within 3000 ms of the temporary hide.
        AppHost.idleFor(3000);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Without manual hide a far swipe does nothing.
        changeSwitch("isManualHideEnabled", false);
        swipe(button, 0, -300);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void longPressMovesButtonAndSavesOrReturns() throws Exception {
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        // Temporary move with nothing saved: back where the button started, in either orientation.
        changeSwitch("isTempMoveEnabled", true);
        for (String orientation : new String[] {"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            service.onConfigurationChanged(service.getResources().getConfiguration());
            int startX = service.layoutParams.x;
            int startY = service.layoutParams.y;
            longPressDrag(service, button, 20, 20);
            assertEquals(-80, service.layoutParams.x);
            // tempMoveTime is in seconds, hence the factor 1000 before the button returns.
            AppHost.idleFor(service.tempMoveTime * 1000);
            assertEquals(startX, service.layoutParams.x);
            assertEquals(startY, service.layoutParams.y);
        }
        changeSwitch("isTempMoveEnabled", false);

        // Without temporary move the drag is kept: the port preferences hold (-40, -50), the
        // offsets from (100, 200) to (60, 150).
        longPressDrag(service, button, 60, 150);
        assertEquals(60 - 100, service.layoutParams.x);
        assertEquals(preferences.getInt("layout_x_port", 0), service.layoutParams.x);
        assertEquals(150 - 200, preferences.getInt("layout_y_port", 0));

        // A temporary move now returns to the saved (-40, -50) rather than the first start, and
        // leaves the saved x as it was.
        changeSwitch("isTempMoveEnabled", true);
        longPressDrag(service, button, 20, 20);
        assertEquals(-80, service.layoutParams.x);
        AppHost.idleFor(service.tempMoveTime * 1000);
        assertEquals(-40, service.layoutParams.x);
        assertEquals(-50, service.layoutParams.y);
        assertEquals(-40, preferences.getInt("layout_x_port", 0));
    }

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        return event;
    }

    private static String lastSuLine() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getenv("SU_LOG")).toPath());
        // Returns the line before the last, where the newest command is expected; the log file is
        // named by the SU_LOG environment variable and must have at least two lines.
        return lines.get(lines.size() - 2);
    }

    @Test
    public void rootActionsAndLastAppFollowTheWindows() throws Exception {
        SmartTouchService service = AppHost.connectService();
        // A launcher installed after the service started is known from its package-added broadcast.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Home";
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.launcher")));
        // The idle lets the package-added receiver run before the window events arrive.
        AppHost.idle();

        // The launcher and keyboard windows that come after mail are skipped, so close_cur_app
        // force-stops mail, the last app window.
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        service.onAccessibilityEvent(windowOf("com.example.launcher"));
        service.onAccessibilityEvent(windowOf("com.google.android.inputmethod.latin"));
        service.performAction("close_cur_app");
        assertEquals("am force-stop com.example.mail", lastSuLine());
        service.onAccessibilityEvent(windowOf("com.example.maps"));
        service.performAction("close_cur_app");
        assertEquals("am force-stop com.example.maps", lastSuLine());

        // 82 and 26 are Android's KEYCODE_MENU and KEYCODE_POWER, sent as root shell commands.
        service.performAction("menu_key");
        assertEquals("input keyevent 82", lastSuLine());
        service.performAction("lock_root");
        assertEquals("input keyevent 26", lastSuLine());

        // lastapp performs two global actions within 220 ms, the last being recents; no other
        // global action ran earlier in this test.
        service.performAction("lastapp");
        AppHost.idleFor(220);
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, lastGlobalAction(service));
    }

    @Test
    public void quickSettingsPanelChangesDevicesAndClosesItself() throws Exception {
        SmartTouchService service = AppHost.connectService();
        WifiManager wifi = (WifiManager) AppHost.context().getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) AppHost.context().getSystemService(Context.AUDIO_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(false);
        bluetooth.enable();
        NotificationManager notifications = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);

        View panel = openPanel(service);
        // A wifi click turns wifi on and must also close the panel at once.
        panel.findViewById(R.id.iv_wifi).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertFalse(AppHost.windowViews().contains(panel));

        panel = openPanel(service);
        // Ringer clicks step to vibrate and then silent without closing the panel, which closes
        // itself within 3000 ms.
        panel.findViewById(R.id.iv_ringmode).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        panel.findViewById(R.id.iv_ringmode).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        AppHost.idleFor(3000);
        assertFalse(AppHost.windowViews().contains(panel));

        openPanel(service).findViewById(R.id.iv_bluetooth).performClick();
        assertFalse(bluetooth.isEnabled());
        // The screen tile sets FLAG_KEEP_SCREEN_ON on the floating button's own layout parameters.
        openPanel(service).findViewById(R.id.iv_screen).performClick();
        assertTrue((service.layoutParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        openPanel(service).findViewById(R.id.iv_power).performClick();
        assertEquals(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, lastGlobalAction(service));
        // A long click opens the wifi settings, started from the application rather than from the
        // service.
        openPanel(service).findViewById(R.id.iv_wifi).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        int rotation = Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // The orientation tile flips auto-rotate between 0 and 1.
        openPanel(service).findViewById(R.id.iv_orientation).performClick();
        assertEquals(1 - rotation, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));

        // A device without Bluetooth: the tile changes nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // There is no assertion: the click passes as long as it does not throw.
        openPanel(service).findViewById(R.id.iv_bluetooth).performClick();
    }

    private static View openPanel(SmartTouchService service) {
        service.performAction("quicksetting");
        List<View> views = AppHost.windowViews();
        // The panel is taken to be the most recently added window view.
        return views.get(views.size() - 1);
    }

    @Test
    public void orientationMovesButtonAndAutoHidesInLandscape() throws Exception {
        preferences.edit().putInt("layout_x_land", 70).putBoolean("isAutoHideEnabled", true).commit();
        SmartTouchService service = AppHost.connectService();
        // In landscape the saved x of 70 is used, and auto-hide keeps the button hidden.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        FloatingTouchView button = AppHost.floatButton();
        assertEquals(70, service.layoutParams.x);
        assertEquals(View.GONE, button.getVisibility());

        // With no portrait position saved, the button sits at x = screenWidth.
        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertEquals(View.VISIBLE, AppHost.floatButton().getVisibility());
        assertEquals(service.screenWidth, service.layoutParams.x);
    }

    @Test
    public void idleAlphaDimsAndAntiBurnInShiftsWhileScreenIsOn() throws Exception {
        preferences.edit().putBoolean("isIdleAlphaEnabled", true).putBoolean("isAntiScreenBurnEnabled", true).commit();
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        tap(button);
        assertEquals(255, button.getImageAlpha());
        // Five seconds after a tap, idle alpha dims the button from 255 to 128.
        AppHost.idleFor(5000);
        assertEquals(128, button.getImageAlpha());

        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While the screen is off no shift happens, even after 61 s: the button still holds the
        // service's own parameters.
        AppHost.idleFor(61000);
        assertSame(service.layoutParams, button.getLayoutParams());
        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.idleFor(60000);
        // When shifting, the button gets a separate parameters object moved by at most 20 px on
        // each axis, so the service's stored position stays as it was.
        WindowManager.LayoutParams shifted = (WindowManager.LayoutParams) button.getLayoutParams();
        assertNotSame(service.layoutParams, shifted);
        assertTrue(Math.abs(shifted.x - service.layoutParams.x) <= 20 && Math.abs(shifted.y - service.layoutParams.y) <= 20);
    }

    @Test
    public void screenshotHidesButtonAndConsentIsStarted() throws Exception {
        SmartTouchService service = AppHost.connectService();
        FloatingTouchView button = AppHost.floatButton();
        // The button hides for the screenshot and must be visible again by 2200 ms.
        service.performAction("screenshot");
        assertEquals(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, lastGlobalAction(service));
        assertEquals(View.GONE, button.getVisibility());
        AppHost.idleFor(2200);
        assertEquals(View.VISIBLE, button.getVisibility());

        AccessibilityNodeInfo window = new AccessibilityNodeInfo();
        AccessibilityNodeInfo dontShow = new AccessibilityNodeInfo();
        dontShow.setText("Don't show again");
        dontShow.setClickable(true);
        dontShow.setCheckable(true);
        AccessibilityNodeInfo start = new AccessibilityNodeInfo();
        start.setText("Start now");
        start.setClickable(true);
        shadowOf(window).addChild(dontShow);
        shadowOf(window).addChild(start);
        shadowOf(service).setRootInActiveWindow(window);

        // Before the screenshot_begin broadcast, a systemui window is left alone.
        service.onAccessibilityEvent(windowOf("com.android.systemui"));
        assertTrue(shadowOf(start).getPerformedActions().isEmpty());
        AppHost.context().sendBroadcast(new Intent("action_screenshot_begin").setPackage(AppHost.context().getPackageName()));
        AppHost.idle();
        // After the broadcast, the checkable Don't show again node is clicked at once, and Start
        // now only after a 200 ms wait.
        service.onAccessibilityEvent(windowOf("com.android.systemui"));
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(dontShow).getPerformedActions().get(0));
        AppHost.idleFor(200);
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(start).getPerformedActions().get(0));
    }
}
