/*
 * Robolectric tests for the appearance dialog, opened from the settled main screen's UI-setting
 * row while the accessibility service is connected. Each test clicks the dialog's controls and
 * checks the stored preference, the dialog's preview and the floating button that the service
 * added to the window manager. A custom picture is picked by answering the main activity's pick
 * request with a file URI, then polling until the icon is saved. Setup connects the service first
 * and idles the main looper after the click, so the latest dialog is read only after the click's
 * work has run.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdjustDialogTest {

    private SmartTouchService service;
    private MainActivity main;
    private AdjustDialog dialog;
    private SharedPreferences preferences;

    @Before
    public void openDialogWithServiceRunning() throws Exception {
        preferences = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
        service = AppHost.connectService();
        main = MainActivityTest.settled();
        main.findViewById(R.id.rl_ui_setting).performClick();
        AppHost.idle();
        dialog = (AdjustDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Works only for drawables backed by a bitmap; any other drawable fails the cast.
     */
    private static int pixel(Drawable drawable, int x, int y) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(x, y);
    }

    @Test
    public void iconStyleBecomesPreviewAndServiceButtonIcon() {
        dialog.findViewById(R.id.iv_style2).performClick();
        AppHost.idle();
        // Pixel 15,48 is a point where style 2 differs from the default, as the next line asserts,
        // so the later equalities cannot pass by chance.
        int green = pixel(AppHost.context().getDrawable(R.drawable.float_icon_transparent_2), 15, 48);
        assertNotEquals(green, pixel(AppHost.context().getDrawable(R.drawable.float_icon_transparent), 15, 48));
        assertEquals(green, pixel(((ImageView) dialog.findViewById(R.id.iv_current_style)).getDrawable(), 15, 48));
        assertEquals(green, pixel(AppHost.floatButton().getDrawable(), 15, 48));
        assertEquals("icon2", preferences.getString("cur_def_icon", null));
    }

    /** Picks a 40 x 20 picture, left half red, right half blue, and waits for the service's icon. */
    private Drawable pickPicture() throws Exception {
        dialog.findViewById(R.id.ll_customize).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The faked result below is delivered to this same request, so its code 169 and the pick
        // action are checked first.
        assertEquals(169, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(AppHost.context().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The answer carries the picture's file URI, as a gallery app would return it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls up to 500 times with 10 ms pauses, about five seconds, idling the main looper each
        // round so that work posted from the background runs, until isCustomIconUsed turns true.
        for (int i = 0; i < 500 && !preferences.getBoolean("isCustomIconUsed", false); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertTrue(preferences.getBoolean("isCustomIconUsed", false));
        Drawable icon = AppHost.floatButton().getDrawable();
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        // Square, from the middle of the picture: both colours stay.
        assertEquals(20, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        // The 20 px crop covers picture columns 10 to 29, so x 5 maps to column 15 (red) and x 15
        // maps to column 25 (blue).
        assertEquals(Color.RED, bitmap.getPixel(5, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(15, 10));
        // The dialog's preview must show the same icon as the service's button.
        assertEquals(bitmap.getPixel(5, 10), pixel(((ImageView) dialog.findViewById(R.id.iv_current_style)).getDrawable(), 5, 10));
        return icon;
    }

    @Test
    public void pickedPictureBecomesRoundIcon() throws Exception {
        // Round pictures start checked, which matches the isRoundPicEnabled default read when the
        // icon is saved.
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_round_pic)).isChecked());
        // Corner pixel 0,0 lies outside the drawn circle, so it is fully transparent.
        assertEquals(0, Color.alpha(pixel(pickPicture(), 0, 0)));
    }

    @Test
    public void pickedPictureStaysSquareWithoutRoundPicture() throws Exception {
        // With round pictures unchecked the square crop stays, and its corner comes from picture
        // column 10, which is still red.
        dialog.findViewById(R.id.cb_round_pic).performClick();
        assertEquals(Color.RED, pixel(pickPicture(), 0, 0));
    }

    @Test
    public void sizeAndAlphaSlidersResizeAndFadeTheButton() {
        SeekBar size = dialog.findViewById(R.id.skbar_size);
        // The size slider stays disabled until the size_default switch is clicked.
        assertFalse(size.isEnabled());
        dialog.findViewById(R.id.size_default).performClick();
        assertTrue(size.isEnabled());
        size.setProgress(35);
        AppHost.idle();
        // Progress 35 is expected to give a button 60 dp wide; the expected value goes through the
        // app's own dpToPx, so it holds at any density.
        assertEquals(FloatIconManager.getInstance().dpToPx(service, 60), AppHost.floatButton().getLayoutParams().width);
        assertEquals(35, preferences.getInt("button_size", 0));

        dialog.findViewById(R.id.alpha_default).performClick();
        ((SeekBar) dialog.findViewById(R.id.skbar_alpha)).setProgress(100);
        AppHost.idle();
        // Here slider progress 100 becomes image alpha 100, on the 0 to 255 scale.
        assertEquals(100, AppHost.floatButton().getImageAlpha());

        // Back to the defaults.
        dialog.findViewById(R.id.alpha_default).performClick();
        AppHost.idle();
        // 255 is the full image alpha, that is, opaque.
        assertEquals(255, AppHost.floatButton().getImageAlpha());
    }

    @Test
    public void switchesReachTheRunningService() {
        dialog.findViewById(R.id.idle_alpha).performClick();
        AppHost.idle();
        assertTrue(preferences.getBoolean("isIdleAlphaEnabled", false));
        // Turning idle alpha on changes the running button at once, to image alpha 128.
        assertEquals(128, AppHost.floatButton().getImageAlpha());
        assertTrue(dialog.findViewById(R.id.skbar_alpha_idle).isEnabled());

        // Long-press vibrate: a long press on the button vibrates for the vibration length.
        dialog.findViewById(R.id.longpress_vibrate).performClick();
        AppHost.idle();
        FloatingTouchView button = AppHost.floatButton();
        button.dispatchTouchEvent(TouchEvents.down(10, 10));
        // Advancing the main looper by the service's longPressTime lets the held touch count as a
        // long press without any up event.
        AppHost.idleFor(service.longPressTime);
        Vibrator vibrator = (Vibrator) AppHost.context().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow records the last duration, 30 ms here.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        // Haptic feedback hides the long-press row and unlocks the vibration length.
        dialog.findViewById(R.id.haptic_feedback).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_longpress_vibrate).getVisibility());
        assertTrue(dialog.findViewById(R.id.skbar_vibrate).isEnabled());
        ((SeekBar) dialog.findViewById(R.id.skbar_vibrate)).setProgress(70);
        AppHost.idle();
        // vibrate is called directly, so only the new 70 ms length from the slider is checked.
        service.vibrate(true);
        assertEquals(70, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void tipsOpenTheirDialogs() {
        // Each pair holds a tip view and the string its alert must show.
        int[][] tips = {
                {R.id.tip_auto_hide, R.string.auto_hide_tip},
                {R.id.tip_manual_hide, R.string.manual_hide_tip},
                {R.id.tip_anti_screen_burn, R.string.anti_screen_burn_tip},
                {R.id.tip_temp_move, R.string.temp_move_tip},
                {R.id.tip_cover_by_input, R.string.cover_by_input_tip},
                {R.id.tip_idle_alpha, R.string.idle_alpha_tip},
        };
        for (int[] tip : tips) {
            dialog.findViewById(tip[0]).performClick();
            AppHost.idle();
            // Each click opens a fresh alert, so the latest one belongs to the tip just clicked.
            TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            assertEquals(AppHost.context().getString(tip[1]), message.getText().toString());
        }
    }
}
