/*
 * Robolectric tests that change controls on OtherSettingActivity and check both the control's
 * label and the SmartTouchService value or behaviour it drives, with the service connected through
 * AppHost before the screen opens. The last tests check text picked by device brand on the
 * background screen and the shared layout of the FAQ, tips and get-pro screens.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * setup() creates, starts, resumes and shows the activity before the test uses its views.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(AppHost.context(), type)).setup().get();
    }

    @Test
    public void timeSlidersUpdateLabelsAndTheService() throws Exception {
        SmartTouchService service = AppHost.connectService();
        OtherSettingActivity other = open(OtherSettingActivity.class);
        TextView longPressLabel = other.findViewById(R.id.et_long_press_time);
        assertEquals("0.3s", longPressLabel.getText().toString());

        ((SeekBar) other.findViewById(R.id.skbar_long_press_time)).setProgress(10);
        AppHost.idle();
        assertEquals("1.2s", longPressLabel.getText().toString());
        // The same progress reaches the service in milliseconds: 10 reads as 1.2s on the label and
        // 1200 in longPressTime.
        assertEquals(1200, service.longPressTime);

        ((SeekBar) other.findViewById(R.id.skbar_temp_move_time)).setProgress(4);
        AppHost.idle();
        assertEquals("5s", ((TextView) other.findViewById(R.id.et_temp_move_time)).getText().toString());
        // tempMoveTime, unlike longPressTime, is kept in whole seconds: progress 4 gives the label
        // 5s and the field 5.
        assertEquals(5, service.tempMoveTime);

        ((SeekBar) other.findViewById(R.id.skbar_idle_alpha_time)).setProgress(0);
        ((SeekBar) other.findViewById(R.id.skbar_temp_hide_time)).setProgress(6);
        // No idle runs before these checks, so these labels must change inside the seek-bar
        // callback; progress 0 reads 1s and 6 reads 7s.
        assertEquals("1s", ((TextView) other.findViewById(R.id.et_idle_alpha_time)).getText().toString());
        assertEquals("7s", ((TextView) other.findViewById(R.id.et_temp_hide_time)).getText().toString());
    }

    @Test
    public void homeSystemWaySwitchChangesHomeAction() throws Exception {
        SmartTouchService service = AppHost.connectService();
        service.performAction("home");
        assertEquals(Intent.CATEGORY_HOME, shadowOf(service).getNextStartedActivity().getCategories().iterator().next());

        OtherSettingActivity other = open(OtherSettingActivity.class);
        other.findViewById(R.id.sw_home_system).performClick();
        AppHost.idle();
        service.performAction("home");
        // After the switch, the same action goes through the accessibility global home action
        // instead of starting a home activity.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(SmartTouchService.GLOBAL_ACTION_HOME));
    }

    @Test
    public void keepCentreSwitchDecidesWhereAResizedButtonStays() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
        // The portrait position is saved before the service connects, so the test can see that a
        // resize made in landscape also moves this stored value.
        preferences.edit().putInt("layout_x_port", 40).commit();
        SmartTouchService service = AppHost.connectService();
        // Resized in landscape: each orientation's saved position keeps its own centre.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        OtherSettingActivity other = open(OtherSettingActivity.class);
        int x = service.layoutParams.x;
        // grow is 10 dp in pixels, the growth the checks expect from size 35; keeping the centre
        // moves x left by half of it, so a 20 px grow gives x - 10.
        int grow = FloatIconManager.getInstance().dpToPx(service, 10);
        Intent size = new Intent("action_icon_size_alpha_changed").putExtra("key_changed", "button_size");
        // The same intent is reused, so the later putExtra with 25 replaces this value.
        AppHost.context().sendBroadcast(size.putExtra("key_new_value", 35));
        AppHost.idle();
        assertEquals(x - grow / 2, service.layoutParams.x);
        assertEquals(x - grow / 2, preferences.getInt("layout_x_land", 0));
        assertEquals(40 - grow / 2, preferences.getInt("layout_x_port", 0));

        // Flipping the centre switch makes the next resize keep x where it is, so shrinking back
        // to 25 leaves the grown position unchanged.
        other.findViewById(R.id.sw_scale_center).performClick();
        AppHost.idle();
        AppHost.context().sendBroadcast(size.putExtra("key_new_value", 25));
        AppHost.idle();
        assertEquals(x - grow / 2, service.layoutParams.x);
    }

    @Test
    public void notificationRowOpensSettingsAndUpCloses() {
        OtherSettingActivity other = open(OtherSettingActivity.class);
        other.findViewById(R.id.ll_rm_notification).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(other).getNextStartedActivity().getAction());
        assertEquals(other.getString(R.string.enable_notification), ShadowToast.getTextOfLatestToast());

        MenuItem up = new RoboMenuItem(android.R.id.home);
        // A menu item with android.R.id.home acts as the action-bar up button; handling it must
        // return true and finish the screen.
        assertTrue(other.onOptionsItemSelected(up));
        assertTrue(other.isFinishing());
    }

    @Test
    public void keepBackgroundScreenShowsTheBrandsText() {
        // The text is picked when the screen opens, hence a new instance for each brand; nokia has
        // no text of its own.
        ShadowBuild.setBrand("samsung");
        BackgroundSettingActivity screen = open(BackgroundSettingActivity.class);
        assertEquals(screen.getString(R.string.keep_background_samsung),
                ((TextView) screen.findViewById(R.id.tv_keep_background)).getText().toString());

        ShadowBuild.setBrand("nokia");
        screen = open(BackgroundSettingActivity.class);
        assertEquals(screen.getString(R.string.keep_background_others),
                ((TextView) screen.findViewById(R.id.tv_keep_background)).getText().toString());
    }

    @Test
    public void contentScreensShowTheirTextWithUpButton() {
        assertShows(open(FaqActivity.class), R.string.faq_content);
        assertShows(open(TipsActivity.class), R.string.tips_content);
        assertShows(open(GetProActivity.class), R.string.support_author_content);
    }

    private static void assertShows(AppCompatActivity screen, int text) {
        // The content view's first child must be the scroll container, and its first child the
        // TextView.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(text), ((TextView) scroll.getChildAt(0)).getText().toString());
        // The up arrow must be on: DISPLAY_HOME_AS_UP is a bit in the action bar's display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
