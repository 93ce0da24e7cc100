package com.bs.smarttouch;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as Android would do it: starts the launcher activity that the manifest names,
 * and enables and connects the accessibility service that the manifest declares.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idleFor(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Enables the manifest's accessibility service, creates it and connects it. */
    public static SmartTouchService connectService() throws Exception {
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), 0);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(services.get(0), context());
        AccessibilityManager manager = (AccessibilityManager) context().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        Class<? extends SmartTouchService> type = Class.forName(info.getResolveInfo().serviceInfo.name)
                .asSubclass(SmartTouchService.class);
        SmartTouchService service = Robolectric.setupService(type);
        service.onServiceConnected();
        idle();
        return service;
    }

    /** The views the app has added to the window manager, in order. */
    public static List<View> windowViews() {
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    public static FloatingTouchView floatButton() {
        for (View view : windowViews()) {
            if (view instanceof FloatingTouchView) {
                return (FloatingTouchView) view;
            }
        }
        return null;
    }
}
