/*
 * Robolectric tests of the main screen, launched through AppHost as the home screen would launch
 * it. notFirstRun stores the two flags that suppress the first-run tips and the change-history
 * dialog. settled also grants the overlay permission so that launch shows no prompt; it is
 * package-visible and reused by AdjustDialogTest. The tests walk through the first-run dialogs,
 * the overlay prompt and its brand-specific settings targets, and the accessibility switch. They
 * also cover removal of an old device admin, gesture choices and their effect on the running
 * service, the about and rate menu items, and the rows with their red dots.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() throws Exception {
        return (MainActivity) AppHost.launch().get();
    }

    /** Marks the first-run and change-history dialogs as seen, as after an earlier start. */
    private static void notFirstRun() {
        Context context = AppHost.context();
        // commit writes synchronously, so the launch that follows already reads the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_run", false).commit();
        context.getSharedPreferences("change_history", Context.MODE_PRIVATE).edit()
                .putBoolean("show_change_history_170", false).commit();
    }

    /** A later start: no first-run dialogs, overlay permission granted. */
    static MainActivity settled() throws Exception {
        notFirstRun();
        ShadowSettings.setCanDrawOverlays(true);
        return launch();
    }

    private static AlertDialog latest() {
        // The cast is to the AppCompat AlertDialog, so this helper only fits dialogs built with
        // it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // The message is read from the standard android.R.id.message view that alert dialogs use
        // for plain text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so that work posted by the click has run before the next
        // assertion.
        AppHost.idle();
    }

    private static String text(int id) {
        return AppHost.context().getString(id);
    }

    @Test
    public void firstRunShowsTipsAndHistoryOnce() throws Exception {
        MainActivity main = launch();
        // The first shown dialog holds the usage tips, and the latest one is the change history
        // shown over it.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog tips = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(text(R.string.use_des), message(tips));
        assertEquals(text(R.string.change_history_content), message(latest()));

        // The tips' OK button clears first_run and then checks the overlay permission.
        press(tips, DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("first_run", true));
        // OK checks the overlay permission, which is not granted.
        assertTrue(message(latest()).startsWith(text(R.string.drawoverlays_permission_not_granted)));

        // Resetting the shown-dialog list makes the emptiness check see only the second launch.
        ShadowDialog.reset();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void overlayPromptOpensVendorOrSystemSettingsAndCancelCloses() throws Exception {
        notFirstRun();
        MainActivity main = launch();
        // With the first-run dialogs off and no overlay permission, the overlay prompt is the
        // latest dialog; on a brand without its own path, OK opens the system overlay settings for
        // this package.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.bs.smarttouch", intent.getDataString());

        // The brand set on ShadowBuild decides the path: Xiaomi adds the MIUI tip and opens the
        // MIUI security center, and HUAWEI opens the Huawei system manager.
        ShadowBuild.setBrand("Xiaomi");
        main = launch();
        assertTrue(message(latest()).endsWith(text(R.string.miui_tips)));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.miui.securitycenter", intent.getComponent().getPackageName());

        ShadowBuild.setBrand("HUAWEI");
        main = launch();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.huawei.systemmanager", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void accessibilitySwitchMirrorsServiceAndPrompts() throws Exception {
        MainActivity main = settled();
        Switch allSwitch = main.findViewById(R.id.sw_all);
        // Without a connected service the switch starts off.
        assertFalse(allSwitch.isChecked());

        allSwitch.performClick();
        AppHost.idle();
        assertEquals(text(R.string.open_accserv), message(latest()));
        // Declining the prompt leaves the switch off.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(allSwitch.isChecked());

        allSwitch.performClick();
        AppHost.idle();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // After the service connects, a new launch shows the switch on with no dialogs, and
        // clicking it now asks to close the service instead.
        AppHost.connectService();
        ShadowDialog.reset();
        main = launch();
        allSwitch = main.findViewById(R.id.sw_all);
        assertTrue(allSwitch.isChecked());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        allSwitch.performClick();
        AppHost.idle();
        assertEquals(text(R.string.close_accserv), message(latest()));
    }

    @Test
    public void lockRowHiddenAndLeftOverAdminRemoved() throws Exception {
        notFirstRun();
        DevicePolicyManager policy = (DevicePolicyManager) AppHost.context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(AppHost.context(), AdminReceiver.class);
        // A device admin that is already active must be deactivated at launch, and the lock row
        // must be hidden.
        shadowOf(policy).setActiveAdmin(admin);
        MainActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.ll_lock).getVisibility());
        assertFalse(policy.isAdminActive(admin));
    }

    @Test
    public void chosenGestureChangesWhatTapDoes() throws Exception {
        SmartTouchService service = AppHost.connectService();
        MainActivity main = settled();
        // Row 1 is the single-tap gesture, stored under pref_key_single_click.
        choose(main, 1, "recents");
        assertEquals("recents", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_single_click", null));

        FloatingTouchView button = AppHost.floatButton();
        // A down and an up at the same point count as a tap on the running button, which performs
        // the chosen global action.
        button.dispatchTouchEvent(TouchEvents.down(10, 10));
        button.dispatchTouchEvent(TouchEvents.up(10, 10));
        ShadowAccessibilityService shadow = shadowOf(service);
        assertEquals(Integer.valueOf(SmartTouchService.GLOBAL_ACTION_RECENTS), shadow.getGlobalActionsPerformed().get(0));
    }

    @Test
    public void gestureNoticesAndWarnings() throws Exception {
        MainActivity main = settled();
        // Picking lastapp or quicksetting each shows its own notice dialog.
        choose(main, 1, "lastapp");
        assertEquals(text(R.string.home_switch_app_notice), message(latest()));
        choose(main, 1, "quicksetting");
        assertEquals(text(R.string.quicksetting_panel_notice), message(latest()));

        // Double tap and long press warn on top of their choice lists.
        clickRow(main, 2);
        assertEquals(text(R.string.double_click_warning), message(latest()));
        clickRow(main, 3);
        assertEquals(text(R.string.long_press_set_notice), message(latest()));
    }

    @Test
    public void aboutCopiesEmailAndRateMeOpensMarket() throws Exception {
        MainActivity main = settled();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        AppHost.idle();
        // The about dialog's negative button copies the e-mail string to the clipboard and shows a
        // toast.
        assertEquals(text(R.string.about_jian), message(latest()));
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.string.email_info), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.email_copied), ShadowToast.getTextOfLatestToast());

        toolbar.getMenu().performIdentifierAction(R.id.action_rate_me, 0);
        // Rate me opens this package's market page.
        assertEquals("market://details?id=com.bs.smarttouch", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rowsOpenTheirScreensAndRedDotsStayHidden() throws Exception {
        MainActivity main = settled();
        // Each row is paired with its red dot, and screens lists the activity each row starts, in
        // the same order.
        int[][] rows = {
                {R.id.rl_other_setting, R.id.iv_redpoint_othersetting},
                {R.id.rl_keep_background, R.id.iv_redpoint_keep_background},
                {R.id.rl_support_author, R.id.iv_redpoint},
        };
        Class<?>[] screens = {OtherSettingActivity.class, BackgroundSettingActivity.class, GetProActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // A dot shows until its row is first clicked, and then it hides.
            assertEquals(View.VISIBLE, main.findViewById(rows[i][1]).getVisibility());
            main.findViewById(rows[i][0]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(View.INVISIBLE, main.findViewById(rows[i][1]).getVisibility());
        }
        main.findViewById(R.id.rl_faq).performClick();
        assertEquals(FaqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_tips).performClick();
        assertEquals(TipsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_ui_setting).performClick();
        AppHost.idle();
        // The UI-setting row opens AdjustDialog in place, rather than starting an activity, and
        // hides the style dot.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdjustDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_redpoint_style).getVisibility());

        // A fresh launch keeps every dot hidden, which shows the clicks were stored and not only
        // displayed.
        main = launch();
        for (int dot : new int[]{R.id.iv_redpoint_style, R.id.iv_redpoint_othersetting, R.id.iv_redpoint_keep_background, R.id.iv_redpoint}) {
            assertEquals(View.INVISIBLE, main.findViewById(dot).getVisibility());
        }
    }

    /** Clicks a row of the gesture list (row 0 is its category). */
    private static void clickRow(MainActivity main, int row) {
        ListView list = main.getListView();
        // The row's view comes from the adapter, so the click goes through the list's item-click
        // listener; position and id are both the row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.idle();
    }

    /** Picks a value in a gesture's choice list, as a person does. */
    static void choose(MainActivity main, int row, String value) {
        clickRow(main, row);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choices are found by value in action_values, which assumes the choice list uses that
        // array's order.
        String[] values = main.getResources().getStringArray(R.array.action_values);
        int index = Arrays.asList(values).indexOf(value);
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        AppHost.idle();
    }
}
