package com.bs.smarttouch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (README: mvn test -Dtest=StartApp): the launcher
 * activity, the style dialog that its row opens, and the connected service's floating button,
 * each saved as a PNG picture under target/pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = AppHost.launch().get();
        // The first start's dialogs stand over the main screen: the picture shows the screen.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        AppHost.idle();
        save(main.getWindow().getDecorView(), "main_screen");

        main.findViewById(R.id.rl_ui_setting).performClick();
        AppHost.idle();
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "style_dialog");

        AppHost.connectService();
        save(AppHost.floatButton(), "floating_button");
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/pictures", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
