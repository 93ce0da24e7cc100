/*
 * Takes one screenshot and saves it as a JPEG. onCreate checks write-storage permission and
 * requests it with code 2048 if needed; startCapture then prepares a folder under Pictures, reads
 * the real screen size and asks for screen-capture consent with code 1024. On consent,
 * onActivityResult mirrors the screen through a MediaProjection and VirtualDisplay into an
 * ImageReader, and ScreenCaptureListener saves the frame, tears the capture down and finishes.
 * Broadcasts limited to this package ("action_screenshot_begin", "_success", "_cancel") report
 * progress, and startCapture must run first because it sets the fields the later steps read.
 */
package com.bs.smarttouch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 截图Activity
 */
public class ScreenShotActivity extends Activity {

    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    /**
     * Static, so the directory from the latest startCapture is shared at class level; the listener
     * builds the file path and success message from it.
     */
    private static String saveDirectory;
    private File screenshotFile;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;

    // 开始截图
    private void startCapture() {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (picturesDirectory == null) {
            return;
        }

        saveDirectory = picturesDirectory.getAbsolutePath() + "/jscreenshots/";
        File storeDirectory = new File(saveDirectory);
        if (!storeDirectory.exists()) {
            boolean success = storeDirectory.mkdirs();
            // If the folder cannot be created, the cancel broadcast lets the rest of the app know
            // no screenshot is coming.
            if (!success) {
                // 取消截图
                Intent intentCancel = new Intent("action_screenshot_cancel");
                intentCancel.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentCancel);
                finish();
                return;
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density comes from the app's display metrics before getRealMetrics overwrites the same
        // object's width and height.
        screenDensity = metrics.densityDpi;

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Real metrics include the system bar areas, so the capture covers the whole physical
            // display; before Lollipop only the app-area size is used.
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            try {
                // 开始截图
                Intent intentBegin = new Intent("action_screenshot_begin");
                intentBegin.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentBegin);
                // The request code 1024 is the one onActivityResult checks.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1024);
            } catch (Exception ex) {
                // On failure the error text is toasted and the activity stays open.
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                    // RGBA_8888 uses the same 4 bytes per pixel as Bitmap ARGB_8888, which lets
                    // copyPixelsFromBuffer copy the plane directly; at most two images can be held
                    // at once.
                    imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
                    // The virtual display renders the screen at the same size and density into the
                    // reader's surface, and each rendered frame triggers onImageAvailable.
                    virtualDisplay = mediaProjection.createVirtualDisplay(
                            "ScreenShot",
                            screenWidth,
                            screenHeight,
                            screenDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                            imageReader.getSurface(), null, null);
                    // A null Handler delivers the callback on the current thread's Looper, here
                    // the main thread.
                    imageReader.setOnImageAvailableListener(new ScreenCaptureListener(), null);
                }
            } else {
                // 取消截图
                Intent intentCancel = new Intent("action_screenshot_cancel");
                intentCancel.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentCancel);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Capture starts right away when the permission is already held; otherwise it waits for
        // onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 申请写入存储的权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2048);
        } else {
            startCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2048) {
            // 请求被中断时结果为空，按拒绝处理
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 取消截图
                Intent intentCancel = new Intent("action_screenshot_cancel");
                intentCancel.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentCancel);
                finish();
            } else {
                startCapture();
            }
        }
    }

    // 截图监听器
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScreenCaptureListener implements ImageReader.OnImageAvailableListener {

        public void onImageAvailable(ImageReader reader) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                FileOutputStream fos = null;
                Bitmap bitmap = null;
                Image image = null;
                try {
                    // acquireLatestImage returns the newest frame and drops older ones; it may
                    // return null, which skips saving and leads to the cancel branch.
                    image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        // Row stride can exceed width × pixel size; for example, width 1080,
                        // pixelStride 4 and rowStride 4352 give 32 bytes of padding, or 8 extra
                        // pixels.
                        int rowPadding = planes[0].getRowStride() - pixelStride * screenWidth;
                        // 创建位图
                        bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        // Cropping back to screenWidth removes the padding columns from the saved
                        // image.
                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
                        // The timestamp is kept to the second, so the file name is screenshot_
                        // followed by date_time and .jpg.
                        screenshotFile = new File(saveDirectory + "/screenshot_" + timeStamp + ".jpg");
                        fos = new FileOutputStream(screenshotFile);
                        // 保存为jpg图片
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                } finally {
                    // 释放资源
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    if (image != null) {
                        image.close();
                    }

                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }

                    imageReader.setOnImageAvailableListener(null, null);
                    // Stopping the projection ends the capture session; a new screenshot needs a
                    // new consent flow.
                    mediaProjection.stop();

                    if (fos != null) {
                        try {
                            fos.close();
                            // The media-scanner broadcast makes the new file show up in gallery
                            // apps.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(screenshotFile));// 发送广播更新Gallery
                            sendBroadcast(intent);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.screenshot_success_notice) + saveDirectory, Toast.LENGTH_LONG).show();

                            // 通知截图成功
                            Intent intentSuccess = new Intent("action_screenshot_success");
                            intentSuccess.setPackage(getApplicationContext().getPackageName());
                            sendBroadcast(intentSuccess);

                            finish();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                            // Clearing fos sends a failed close down the cancel path below.
                            fos = null;
                        }
                    }
                    // 没有图片或保存失败时取消截图
                    if (fos == null) {
                        Intent intentCancel = new Intent("action_screenshot_cancel");
                        intentCancel.setPackage(getApplicationContext().getPackageName());
                        sendBroadcast(intentCancel);
                        finish();
                    }
                }
            }
        }
    }
}
