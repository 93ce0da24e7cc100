/*
 * Floating overlay view that turns touch gestures into single-tap, double-tap, long-press and drag
 * behaviour, running the chosen actions through SmartTouchService. onTouch records the down point
 * and schedules LongPressTask on one Handler. On up or cancel it either counts taps for TapTask or
 * saves the new position, or schedules RestorePositionTask to move it back. The view holds the
 * service's own LayoutParams object, so moving it changes the service's window parameters before
 * updateViewLayout is called. positionLocked starts true, is cleared by LongPressTask or
 * setPositionLocked, and is set back to true at the end of every gesture.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 悬浮小白点
 */
public class FloatingTouchView extends AppCompatImageView implements View.OnTouchListener {

    private Context context;
    private SmartTouchService service;

    /**
     * While true, finger movement does not drag the view, and taps are recognised on release.
     */
    private boolean positionLocked;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Taps seen inside the current 220 ms window, kept at 1 or 2; TapTask reads it and resets it
     * to 0.
     */
    private int tapCount = 0;
    /**
     * Latest screen coordinates of the finger; LongPressTask compares them with the down point to
     * tell a press from a drag.
     */
    private float rawX;
    private float rawY;
    private float downRawX;
    private float downRawY;
    /**
     * Finger position inside the view at ACTION_DOWN, subtracted while dragging so the same point
     * of the view stays under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private Handler handler;
    /**
     * Set by LongPressTask so that releasing the finger after a long press does not also fire the
     * single-click action.
     */
    private boolean longPressed;

    private LongPressTask longPressTask;
    private TapTask tapTask;
    private SharedPreferences preferences;
    private RestorePositionTask restorePositionTask;

    /**
     * Optional; when set, its result becomes the return value of onTouch.
     */
    private GestureDetector gestureDetector = null;

    public FloatingTouchView(Context context, SmartTouchService service) {
        super(context);
        this.context = context;
        this.service = service;

        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Shares the service's LayoutParams reference, so x/y written here are the values the
        // service sees.
        layoutParams = this.service.layoutParams;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Bound to the constructing thread's Looper, so the tap, long-press and restore tasks run
        // on that thread and can touch the view.
        handler = new Handler();

        positionLocked = true;
        tapTask = new TapTask();
        longPressTask = new LongPressTask();
        restorePositionTask = new RestorePositionTask();

        setOnTouchListener(this);
    }

    // 设置悬浮小白点的缩放比例
    private void setViewScale(float scaleRateTouchView) {
        setScaleX(scaleRateTouchView);
        setScaleY(scaleRateTouchView);
    }

    // 判断是否移动小白点
    private boolean hasMoved() {
        // Movement counts only past 50 px on either axis; for example, a down at (100,100) and a
        // finger now at (140,160) counts as moved because dy is 60.
        return Math.abs(rawX - downRawX) > 50f || Math.abs(rawY - downRawY) > 50f;
    }

    // 保存小白点位置
    private void saveLayoutPosition() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Portrait and landscape use separate keys so one orientation's position does not
        // overwrite the other; RestorePositionTask reads the same keys.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            editor.putInt("layout_x_port", layoutParams.x);
            editor.putInt("layout_y_port", layoutParams.y);
        } else {
            editor.putInt("layout_x_land", layoutParams.x);
            editor.putInt("layout_y_land", layoutParams.y);
        }

        editor.apply();
    }

    // 更新小白点位置
    private void updateLayoutPosition() {
        // Example: a finger at raw (500,800) that went down 20,30 px inside the view gives x=480,
        // y=770.
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    public boolean getPositionLocked() {
        return positionLocked;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 缩放小白点
                setViewScale(0.85f);

                service.cancelIdleAlpha();

                // 悬浮小白点长按操作
                handler.postDelayed(longPressTask, service.longPressTime);

                longPressed = false;
                touchOffsetX = motionEvent.getX();
                touchOffsetY = motionEvent.getY();
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY();

                // 移动位置
                if (!positionLocked) {
                    updateLayoutPosition();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 恢复小白点缩放比例
                setViewScale(1.0f);

                service.scheduleIdleAlpha();

                // 清除在ACTION_DOWN中启动的LONG_PRESS线程任务
                handler.removeCallbacks(longPressTask);

                // 单击操作（在位置锁定后，若手指在该忽略范围内执行移动，不认为是移动行为）
                // A gesture cancelled by the system is no tap.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && positionLocked && Math.abs(motionEvent.getRawX() - downRawX) <= 50f && Math.abs(motionEvent.getRawY() - downRawY) <= 50f) {
                    // With a double-click action set, a single tap has to wait out the 220 ms
                    // window before it can act.
                    if (!service.doubleClickAction.equals("none")) {
                        // 单击与双击同时存在，判断双击时间为220ms
                        if (tapCount == 0) {
                            // Only the first tap posts TapTask; taps that follow within the window
                            // just change the count.
                            handler.postDelayed(tapTask, 220);
                        }
                        tapCount++;
                        // The count alternates 1, 2, 1, 2: a third tap gives 3, which is odd, so
                        // it becomes 1 again.
                        if (tapCount % 2 == 0) {
                            tapCount = 2;
                        } else {
                            tapCount = 1;
                        }
                    } else {
                        // 未设置双击操作，直接响应单击事件
                        if (!longPressed) {
                            // Without a double-click action the single click fires at once, unless
                            // a long press already ran during this touch.
                            service.performAction(service.singleClickAction);
                        }
                    }
                }

                // 保存小白点位置
                if (!positionLocked) {
                    // A temporary move is not saved; the stored position is put back after
                    // tempMoveTime seconds, converted to milliseconds here.
                    if (!service.tempMoveEnabled) {
                        saveLayoutPosition();
                    } else {
                        handler.postDelayed(restorePositionTask, service.tempMoveTime * 1000);
                    }
                }
                // Re-locks after every gesture, so dragging again needs another long press or
                // setPositionLocked(false).
                positionLocked = true;
                break;

            default:
                break;
        }

        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(motionEvent);
        }
        return true;
    }

    public void setPositionLocked(boolean value) {
        positionLocked = value;
    }

    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(context, listener);
    }

    // 单击任务
    private class TapTask implements Runnable {

        public void run() {
            // A single click is skipped if a long press happened; a count of 2 runs the
            // double-click action.
            if (tapCount == 1) {
                if (!longPressed) {
                    service.performAction(service.singleClickAction);
                }
                handler.removeCallbacks(tapTask);
            }

            if (tapCount == 2) {
                service.performAction(service.doubleClickAction);
                handler.removeCallbacks(tapTask);
            }

            tapCount = 0;
        }
    }

    // 长按任务
    private class LongPressTask implements Runnable {

        public void run() {
            service.vibrate(service.longPressVibrateEnabled);

            // 是否长按暂时隐藏悬浮窗
            if (service.tempHideOnLongPress && !service.tempHidden) {
                if (!service.longPressAction.equals("none")) {
                    service.setTempHidden(true);
                }
            }

            // 长按操作
            if (service.longPressAction.equals("move_position")) {
                service.performAction(service.longPressAction);
                // Moves the view to the current finger position at once, using the offsets from
                // ACTION_DOWN.
                updateLayoutPosition();
            } else {
                // 若手指没有移动，执行长按手势，否则进入移动状态
                if (!hasMoved()) {
                    service.performAction(service.longPressAction);
                } else {
                    // The finger moved during the wait, so the long press starts a drag instead of
                    // an action; unlocking lets ACTION_MOVE follow the finger.
                    positionLocked = false;
                    updateLayoutPosition();
                }
            }

            handler.removeCallbacks(longPressTask);
            longPressed = true;
            // Clearing the count stops taps made before the long press from firing a click or
            // double click later.
            tapCount = 0;
        }
    }

    // 还原小白点位置
    private class RestorePositionTask implements Runnable {

        public void run() {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                // With nothing saved, x defaults to the screen width and y to vertical centre; for
                // example, screenHeight 2000 and height 120 give y=940.
                layoutParams.x = preferences.getInt("layout_x_port", service.screenWidth);
                layoutParams.y = preferences.getInt("layout_y_port", (service.screenHeight - layoutParams.height) / 2);
            } else {
                layoutParams.x = preferences.getInt("layout_x_land", service.screenWidth);
                layoutParams.y = preferences.getInt("layout_y_land", (service.screenHeight - layoutParams.height) / 2);
            }

            windowManager.updateViewLayout(FloatingTouchView.this, layoutParams);
            handler.removeCallbacks(restorePositionTask);
        }
    }
}
