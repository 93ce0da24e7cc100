/*
 * Picks the floating button's drawable by style key, converts dp to pixels, and keeps a
 * user-chosen icon as custom_icon.png in the app's private files folder. processIconAsync reads a
 * picked picture on a new thread, cuts out its centre square, rounds it when isRoundPicEnabled is
 * on, writes the file, and then broadcasts ready_to_update_custom_icon inside the package.
 * loadCustomIcon reads that same file back, so it only finds an icon after such a run. getInstance
 * hands out one shared instance.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 悬浮小白点图标管理：默认样式、尺寸换算与自定义图标
 */
public class FloatIconManager {

    private static final FloatIconManager INSTANCE = new FloatIconManager();
    private static final String CUSTOM_ICON_FILE = "custom_icon.png";

    public static FloatIconManager getInstance() {
        return INSTANCE;
    }

    // AdjustDialog.setIconStyle 写入的 cur_def_icon 对应的图标
    public int getIconResourceId(String key) {
        // Any key other than icon1 to icon3 falls back to the plain transparent icon.
        switch (key) {
            case "icon1":
                return R.drawable.float_icon_transparent_1;
            case "icon2":
                return R.drawable.float_icon_transparent_2;
            case "icon3":
                return R.drawable.float_icon_transparent_3;
            default:
                return R.drawable.float_icon_transparent;
        }
    }

    public int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 60 dp at density 2.625 is 157.5, which becomes 158.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // 读取已保存的自定义图标
    public Drawable loadCustomIcon(Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(context.getFilesDir(), CUSTOM_ICON_FILE).getPath());
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * 在后台线程中读取所选图片，裁剪为正方形（勾选圆形图片时裁剪为圆形）并保存，
     * 完成后发送 ready_to_update_custom_icon 广播
     */
    public void processIconAsync(Context context, final Uri uri) {
        // The worker thread keeps only the application context, so it does not hold on to a
        // caller's shorter-lived context.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                    Bitmap source = BitmapFactory.decodeStream(in);
                    int size = Math.min(source.getWidth(), source.getHeight());
                    // For a 40 x 20 picture, size is 20 and the crop starts at x 10, y 0, keeping
                    // columns 10 to 29.
                    Bitmap icon = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                            (source.getHeight() - size) / 2, size, size);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    // Rounding is on when the preference has never been set.
                    if (preferences.getBoolean("isRoundPicEnabled", true)) {
                        icon = cropRound(icon);
                    }
                    try (FileOutputStream out = new FileOutputStream(new File(appContext.getFilesDir(), CUSTOM_ICON_FILE))) {
                        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    Intent intent = new Intent("ready_to_update_custom_icon");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                } catch (Exception e) {
                    // Any failure, such as an unreadable URI, ends the run before the broadcast,
                    // so listeners are not told.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects a square bitmap; the circle fills its width, and corners outside it stay
     * transparent, for example pixel 0,0 of a 20 px icon.
     */
    private Bitmap cropRound(Bitmap square) {
        int size = square.getWidth();
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return round;
    }
}
