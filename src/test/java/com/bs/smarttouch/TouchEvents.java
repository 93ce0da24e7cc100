package com.bs.smarttouch;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Touches on the floating button, with raw (screen) coordinates equal to the given ones. */
final class TouchEvents {

    private TouchEvents() {
    }

    static MotionEvent down(float x, float y) {
        return event(MotionEvent.ACTION_DOWN, x, y);
    }

    static MotionEvent move(float x, float y) {
        return event(MotionEvent.ACTION_MOVE, x, y);
    }

    static MotionEvent up(float x, float y) {
        return event(MotionEvent.ACTION_UP, x, y);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
