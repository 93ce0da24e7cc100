/*
 * Runs an accessibility service that keeps a floating button overlay on screen and turns its taps,
 * long presses and flings into system actions such as back, home, recents, lock, screenshot or a
 * small quick-settings strip. Settings are read from the default SharedPreferences in onCreate,
 * and the overlay is built in onServiceConnected, which the system calls after onCreate. Later
 * setting changes arrive as broadcasts that ActionReceiver routes to applyIntSetting,
 * applyBooleanSetting and applyStringSetting. One Handler, created in onCreate, drives the delayed
 * work: closing the quick-settings strip, dimming an idle button and the anti-burn-in drift.
 * Window-state events record the current and previous foreground app for the last-app and
 * close-app actions, and during a screenshot they also click through the capture permission
 * dialog.
 */
package com.bs.smarttouch;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartTouchService extends AccessibilityService {
	/**
	 * Package names that isInputMethod matches exactly; above API M, a window from any of them is
	 * not recorded as the foreground app.
	 */
	private static final String[] INPUT_METHOD_PACKAGES = {
			"com.iflytek.inputmethod",
			"com.google.android.inputmethod.pinyin",
			"com.baidu.input",
			"com.xinshuru.inputmethod",
			"com.sohu.inputmethod.sogou",
			"com.suihan.version3",
			"com.tencent.qqpinyin",
			"com.cootek.smartinputv5",
			"com.emoji.keyboard.touchpal",
			"com.baidu.input_huawei",
			"com.baidu.input_yijia",
			"com.adamrocker.android.input.simeji",
			"com.bingime.ime",
			"com.komoxo.octopusime",
			"com.google.android.inputmethod.latin",
			"com.touchtype.swiftkey",
			"com.google.android.inputmethod.jse",
			"com.baidu.input_mi",
			"com.iflytek.inputmethod.smartisan",
			"com.iflytek.inputmethod.google",
			"com.sohu.inputmethod.sogou.xiaomi",
			"com.sohu.inputmethod.sogou.chuizi",
			"com.emoji.keyboard.touchpal.oem",
	};
	private WindowManager windowManager = null;
	/**
	 * The button's real size and saved position; anti-burn moves go through tempLayoutParams, so
	 * this keeps the position the user chose.
	 */
	public WindowManager.LayoutParams layoutParams = null;
	/**
	 * Reused scratch copy of layoutParams holding the drifted position while anti-burn-in is on.
	 */
	private WindowManager.LayoutParams tempLayoutParams = null;
	private NotificationManager notificationManager = null;
	private FloatingTouchView floatButton = null;
	private View quickSettingsView = null;
	private ActionReceiver actionReceiver;
	private Handler handler;
	/**
	 * All three are posted on handler, created in onCreate, and each is removed before it is
	 * reposted so at most one of each is pending.
	 */
	private Runnable hideQuickSettingsRunnable, idleAlphaRunnable, antiBurnRunnable;
	public int screenWidth, screenHeight;
	/**
	 * hideReason is 1 for a hide by fling or by the hide action, 0 for the automatic landscape
	 * hide and -1 after a screenshot; only 0 lets a return to portrait show the button again.
	 */
	private int orientation, hideReason, vibrateLength, buttonAlpha, buttonAlphaIdle;
	/**
	 * swipeThreshold is two fifths of the screen height, recomputed whenever the size is read;
	 * ringerMode is read each time the quick-settings strip opens and kept in step by the
	 * ring-mode tile.
	 */
	private int ringerMode, swipeThreshold, tempHideTime, idleAlphaTime;
	/**
	 * Durations read from preferences: longPressTime in milliseconds, default 300, and
	 * tempMoveTime, default 2.
	 */
	public int longPressTime, tempMoveTime;
	private boolean autoHideEnabled, manualHideEnabled, coverByInput, screenAlwaysOn;
	public boolean vibrateEnabled, tempMoveEnabled, longPressVibrateEnabled;
	// No setting turns tempHideOnLongPress on; FloatingTouchView's long press reads both.
	public boolean tempHideOnLongPress, tempHidden;
	private boolean antiScreenBurnEnabled, idleAlphaEnabled, quickSettingsShowing, homeUseSystemWay;
	private boolean keepCenterWhenScale;
	public String singleClickAction, doubleClickAction, longPressAction;
	private String swipeUpAction, swipeDownAction, swipeLeftAction, swipeRightAction;
	/**
	 * Updated only from window-state accessibility events; the previous pair is what
	 * switchToLastApp launches at API M and below.
	 */
	private String previousPackage, previousClass, currentPackage, currentClass;
	private DevicePolicyManager devicePolicy = null;
	private ComponentName adminComponent = null;
	/**
	 * Built once in onCreate with NEW_TASK, because it is started from a service context.
	 */
	private Intent homeIntent;
	/**
	 * Every package that answers the HOME intent; windows from these never count as the foreground
	 * app.
	 */
	private List<String> launcherPackages;
	private List<String> inputMethodPackages;
	private Vibrator vibrator;
	/**
	 * Runs the root-only actions (menu key, close current app, root lock).
	 */
	private RootShell shellExecutor;
	// Screenshot state: when true, accessibility events check for the system grant dialog and auto-click
	private boolean screenshotInProgress = false;

	//Gesture
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings only act while the button position is locked; the move_position action
			// unlocks it.
			if (floatButton != null && floatButton.getPositionLocked()) {
				if (e1 != null && e2 != null) {
					// The four distances are signed, so for a given fling at most one of up/down
					// and one of left/right is positive.
					float distanceUp = e1.getY() - e2.getY();
					float distanceDown = e2.getY() - e1.getY();
					float distanceLeft = e1.getX() - e2.getX();
					float distanceRight = e2.getX() - e1.getX();
					// A vertical fling counts as a swipe when it is over 50 px, no longer than
					// swipeThreshold and more vertical than horizontal. With a screen 2000 px high
					// the threshold is 800, so an upward drag of 300 px with 100 px sideways runs
					// swipeUpAction.
					if (distanceUp > 50 && distanceUp <= swipeThreshold && Math.abs(distanceLeft) < distanceUp) {
						performAction(swipeUpAction);
					}
					// Longer than the threshold, the fling instead hides the button to the status
					// bar when manual hiding is on; an upward 900 px fling at threshold 800 lands
					// here and not in the branch above. The hide needs notifications, so without
					// them a dialog is shown instead.
					if (distanceUp > swipeThreshold && Math.abs(distanceLeft) < distanceUp && manualHideEnabled) {
						if (isNotificationEnabled()) {
							hideToStatusBar(1);
						} else {
							showNotificationPermissionDialog();
						}
					}
					if (distanceDown > 50 && distanceDown <= swipeThreshold && Math.abs(distanceLeft) < distanceDown) {
						performAction(swipeDownAction);
					}
					if (distanceDown > swipeThreshold && Math.abs(distanceLeft) < distanceDown && manualHideEnabled){
						if (isNotificationEnabled()) {
							hideToStatusBar(1);
						} else {
							showNotificationPermissionDialog();
						}
					}
					// Horizontal swipes have only the 50 px floor and no upper limit. Each
					// direction test is strict, so a fling matches at most one branch: up 300 with
					// left 200 passes only the up test, and up 300 with left 300 passes none.
					if (distanceLeft > 50 && Math.abs(distanceUp) < distanceLeft) {
						performAction(swipeLeftAction);
					}
					if (distanceRight > 50 && Math.abs(distanceUp) < distanceRight) {
						performAction(swipeRightAction);
					}
				}
			}
			// The base listener's result is returned whatever action ran.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
	/**
	 * Handles taps on the quick-settings tiles; every tile except ring mode closes the strip
	 * first, so one tap acts once and the strip goes away.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_screen:
					removeQuickSettings();
					// Toggles FLAG_KEEP_SCREEN_ON on the button's own window, then shows the
					// matching icon.
					setScreenAlwaysOn(!screenAlwaysOn);
					((ImageView)v).setImageResource(screenAlwaysOn ? R.drawable.ic_qs_screen_always_on : R.drawable.ic_qs_screen_always_on_off);
					break;
				case R.id.iv_wifi:
					removeQuickSettings();
					((ImageView)v).setImageResource(isWifiOn() ? R.drawable.ic_qs_wifi_on : R.drawable.ic_qs_wifi_off);
					Toast.makeText(getApplicationContext(), isWifiOn() ? R.string.wifi_closing : R.string.wifi_opening, Toast.LENGTH_SHORT).show();
					((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(!isWifiOn());
					break;
				case R.id.iv_volume:
					removeQuickSettings();
					// Only brings up the system volume panel; ADJUST_SAME leaves the level as it
					// is.
					volumeUp();
					break;
				case R.id.iv_ringmode:
					// The ring-mode tile keeps the strip open: its close timer is cancelled here
					// and restarted for 3000 ms after the change, so each tap gives another three
					// seconds.
					handler.removeCallbacks(hideQuickSettingsRunnable);
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// From API N the code requires Do Not Disturb access before changing the
					// ringer mode; without it the user is sent to that settings page and the mode
					// is left alone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
						Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						Toast.makeText(getApplicationContext(), R.string.grant_dont_disturb_permission, Toast.LENGTH_LONG).show();
						removeQuickSettings();
						return;
					}
					// Cycles normal to vibrate to silent and back to normal; for example two taps
					// from normal end on silent. Any other stored mode matches no branch and
					// nothing changes.
					if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
						((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						ringerMode = AudioManager.RINGER_MODE_VIBRATE;
						((ImageView)v).setImageResource(R.drawable.ic_qs_ringmode_vibrate);
					} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
						((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
						ringerMode = AudioManager.RINGER_MODE_SILENT;
						((ImageView)v).setImageResource(R.drawable.ic_qs_ringmode_silent);
					} else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
						((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						ringerMode = AudioManager.RINGER_MODE_NORMAL;
						((ImageView)v).setImageResource(R.drawable.ic_qs_ringmode_normal);
					}
					handler.postDelayed(hideQuickSettingsRunnable, 3000);
					break;
				case R.id.iv_bluetooth:
					removeQuickSettings();
					((ImageView)v).setImageResource(isBluetoothOn() ? R.drawable.ic_qs_bluetooth_on : R.drawable.ic_qs_bluetooth_off);
					Toast.makeText(getApplicationContext(), isBluetoothOn() ? R.string.bluetooth_closing : R.string.bluetooth_opening, Toast.LENGTH_SHORT).show();
					// isBluetoothOn is false when there is no adapter, so disable is only reached
					// with an adapter present, and enable has its own null check.
					if (isBluetoothOn()) {
						BluetoothAdapter.getDefaultAdapter().disable();
					} else if (BluetoothAdapter.getDefaultAdapter() != null) {
						BluetoothAdapter.getDefaultAdapter().enable();
					}
					break;
				case R.id.iv_orientation:
					removeQuickSettings();
					// From API M writing ACCELEROMETER_ROTATION needs the write-settings grant;
					// without it the user is sent to the grant screen.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.System.canWrite(getApplicationContext())) {
							((ImageView)v).setImageResource(isAutoRotationOn() ? R.drawable.ic_qs_rotation_on : R.drawable.ic_qs_rotation_locked);
							Toast.makeText(getApplicationContext(), isAutoRotationOn() ? R.string.auto_rotation_disabled : R.string.auto_rotation_enabled, Toast.LENGTH_SHORT).show();
							// Writes 0 when rotation is on and 1 when it is off, so each tap flips
							// the setting.
							Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, isAutoRotationOn() ? 0 : 1);
						} else {
							Toast.makeText(getApplicationContext(), R.string.grant_write_setting_permission, Toast.LENGTH_SHORT).show();
							requestWriteSettings();
						}
					} else {
						((ImageView)v).setImageResource(isAutoRotationOn() ? R.drawable.ic_qs_rotation_on : R.drawable.ic_qs_rotation_locked);
						Toast.makeText(getApplicationContext(), isAutoRotationOn() ? R.string.auto_rotation_disabled : R.string.auto_rotation_enabled, Toast.LENGTH_SHORT).show();
						Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, isAutoRotationOn() ? 0 : 1);
					}
					break;
				case R.id.iv_power:
					removeQuickSettings();
					// Opens the system power menu.
					performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
					break;
			}
		}
	};
	/**
	 * Long press on the Wi-Fi, volume or Bluetooth tile opens the matching system settings page
	 * and closes the strip; other tiles are not handled and return false at once.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
				case R.id.iv_wifi:
					intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					break;
				case R.id.iv_volume:
					intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
					break;
				case R.id.iv_bluetooth:
					intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
					break;
				default:
					return false;
			}
			// The flag is needed because the activity is started from the application context, not
			// an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			removeQuickSettings();
			return false;
		}
	};

	// Random offset for anti-burn-in button movement
	private int randomOffset(int maxDelta) {
		return (int)(Math.random() * maxDelta - maxDelta / 2);
	}

	// Queries installed launcher packages via PackageManager
	private List<String> queryLauncherPackages(Context context) {
		List<String> packages = new ArrayList<>();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolvers = context.getPackageManager().queryIntentActivities(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : resolvers) {
			packages.add(info.activityInfo.packageName);
		}
		return packages;
	}

	/**
	 * Applies one integer setting sent with action_icon_size_alpha_changed; a key matching none of
	 * the four names does nothing.
	 */
	private void applyIntSetting(String key, int value)	{
		if (key.equals("button_size")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The button is a square of value + 25 dp, so the default size setting 25 gives 50 dp.
			int newHeight = FloatIconManager.getInstance().dpToPx(getApplicationContext(), value+25);
			int newWidth = FloatIconManager.getInstance().dpToPx(getApplicationContext(), value+25);
			int newXCurrent, newYCurrent;
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// The position saved for the other orientation is read too, so that when scaling keeps
			// the centre both saved positions shift by the same amount; the defaults match those
			// used by addFloatButton.
			int newXOther = preferences.getInt(isPortrait ? "layout_x_land" : "layout_x_port", screenWidth);
			int newYOther = preferences.getInt(isPortrait ? "layout_y_land" : "layout_y_port", (screenHeight-layoutParams.height)/2);

			if (windowManager == null || floatButton == null) {
				return;
			}

			// With keepCenterWhenScale off, only the size changes and the top-left corner stays
			// where it was.
			if (keepCenterWhenScale) {
				// Growing from 100 to 150 px moves x and y back by (150 - 100) / 2 = 25 so the
				// centre stays in place; shrinking moves them forward by half the difference.
				// Integer division drops an odd pixel.
				if (newWidth >= layoutParams.width) {
					layoutParams.x = layoutParams.x - (newWidth - layoutParams.width) / 2; //move to left
					layoutParams.y = layoutParams.y - (newHeight - layoutParams.height) / 2; //move to up
					newXCurrent = layoutParams.x;
					newYCurrent = layoutParams.y;
					newXOther = newXOther - (newWidth - layoutParams.width) / 2;
					newYOther = newYOther - (newHeight - layoutParams.height) / 2;
				} else {
					layoutParams.x = layoutParams.x + (layoutParams.width - newWidth) / 2; //move to right
					layoutParams.y = layoutParams.y + (layoutParams.height - newHeight) / 2; //move to down
					newXCurrent = layoutParams.x;
					newYCurrent = layoutParams.y;
					newXOther = newXOther + (layoutParams.width - newWidth) / 2;
					newYOther = newYOther + (layoutParams.height - newHeight) / 2;
				}
				// Both orientations are written so the shift survives a rotation and a restart.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(isPortrait ? "layout_x_port" : "layout_x_land", newXCurrent);
				editor.putInt(isPortrait ? "layout_y_port" : "layout_y_land", newYCurrent);
				editor.putInt(isPortrait ? "layout_x_land" : "layout_x_port", newXOther);
				editor.putInt(isPortrait ? "layout_y_land" : "layout_y_port", newYOther);
				editor.apply();
			}

			// The old width and height are still needed by the offsets above, so the new size is
			// stored only here.
			layoutParams.height = newHeight;
			layoutParams.width = newWidth;
			windowManager.updateViewLayout(floatButton, layoutParams);
		}
		// Sets the normal alpha and restarts the idle timer, which later dims the button to
		// buttonAlphaIdle if idle dimming is on.
		if (key.equals("button_alpha"))	{
			buttonAlpha = value;
			if (floatButton != null) {
				floatButton.setImageAlpha(value);
				scheduleIdleAlpha();
			}
		}
		// Shows the new idle alpha on the button at once so the change can be seen.
		if (key.equals("button_alpha_idle")) {
			buttonAlphaIdle = value;
			if (floatButton != null) {
				floatButton.setImageAlpha(buttonAlphaIdle);
			}
		}
		// Length in milliseconds passed to Vibrator.vibrate by vibrate().
		if (key.equals("vibrate_length")) {
			vibrateLength = value;
		}
	}

	/**
	 * Stores the action name for one gesture, sent with action_jian_gesture_function_changed; the
	 * key must not be null, and an unmatched key changes nothing.
	 */
	private void applyStringSetting(String key, String value) {
		if (key.equals("pref_key_single_click")) {
			singleClickAction = value;
		}
		if (key.equals("pref_key_double_click")) {
			doubleClickAction = value;
		}
		if (key.equals("pref_key_long_press")) {
			longPressAction = value;
		}
		if (key.equals("pref_key_swap_up")) {
			swipeUpAction = value;
		}
		if (key.equals("pref_key_swap_down")) {
			swipeDownAction = value;
		}
		if (key.equals("pref_key_swap_left")) {
			swipeLeftAction = value;
		}
		if (key.equals("pref_key_swap_right")) {
			swipeRightAction = value;
		}
	}

	/**
	 * Creates a silent channel with no lights, badge, vibration or sound; calling it again with
	 * the same id, as each hide does, is accepted by the system.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId, String channelName, int importance) {
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationChannel.enableLights(false);
		notificationChannel.setShowBadge(false);
		notificationChannel.enableVibration(false);
		notificationChannel.setSound(null, null);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * Applies one boolean setting sent with action_adj_dialog_setting_changed; an unmatched key
	 * changes nothing.
	 */
	private void applyBooleanSetting(String key, boolean enabled) {
		if (key.equals("isAutoHideEnabled")) {
			autoHideEnabled = enabled;
		}
		if (key.equals("isManualHideEnabled")) {
			manualHideEnabled = enabled;
		}
		if (key.equals("isTempMoveEnabled")) {
			tempMoveEnabled = enabled;
		}
		if (key.equals("isAntiScreenBurnEnabled")) {
			antiScreenBurnEnabled = enabled;
			// Any pending drift is cancelled first so enabling twice still leaves one run due in
			// 60000 ms.
			if (antiScreenBurnEnabled) {
				handler.removeCallbacks(antiBurnRunnable);
				handler.postDelayed(antiBurnRunnable, 60000);
			} else {
				handler.removeCallbacks(antiBurnRunnable);
				// Restore original position when disabled
				if (floatButton != null && windowManager != null) {
					// Re-applying layoutParams puts the button back on its saved spot, since the
					// drift only ever changed tempLayoutParams.
					windowManager.updateViewLayout(floatButton, layoutParams);
				}
			}
		}
		if (key.equals("isCoverByInput")) {
			coverByInput = enabled;
			// FLAG_ALT_FOCUSABLE_IM decides how the button window stands relative to the input
			// method window; the new flags are pushed to the live window when it exists.
			layoutParams.flags = coverByInput ? (layoutParams.flags | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) : (layoutParams.flags ^ WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			if (windowManager != null && floatButton != null) {
				windowManager.updateViewLayout(floatButton, layoutParams);
			}
		}
		if (key.equals("isVibrateEnabled")) {
			vibrateEnabled = enabled;
		}
		if (key.equals("isLongpressVibrateEnabled")) {
			longPressVibrateEnabled = enabled;
		}
		if (key.equals("isIdleAlphaEnabled")) {
			idleAlphaEnabled = enabled;
			// Turning idle dimming off cancels the pending dim and restores the normal alpha.
			if (!idleAlphaEnabled) {
				handler.removeCallbacks(idleAlphaRunnable);
				if (floatButton == null)  {
					return;
				}
				floatButton.setImageAlpha(buttonAlpha);
			} else {
				if (floatButton == null) {
					return;
				}
				// Turning it on dims the button at once rather than waiting for the idle timer.
				floatButton.setImageAlpha(buttonAlphaIdle);
			}
		}
	}

	/**
	 * Replaces the button with an ongoing notification; tapping it sends show_float_button_again,
	 * which ActionReceiver handles by making the button visible. The reason is kept in hideReason
	 * for onConfigurationChanged.
	 */
	private void hideToStatusBar(int reason) {
		hideReason = reason;
		NotificationCompat.Builder builder;
		// From API O a notification needs a channel, so the channel is created before the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel("hideinstatusbar", "隐藏到状态栏", NotificationManager.IMPORTANCE_LOW);
			builder = new NotificationCompat.Builder(this, "hideinstatusbar");
		} else {
			builder = new NotificationCompat.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_small);
		builder.setContentTitle(getString(R.string.button_hidden_string_in_statusbar));
		builder.setContentText(getString(R.string.click_to_show_float_button));
		Intent intent = new Intent();
		intent.setAction("show_float_button_again");
		// A broadcast PendingIntent with request code 0, matched by the show_float_button_again
		// entry in onCreate's filter.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The same id 25278 is cancelled in onConfigurationChanged and onDestroy, and a repeat
		// notify replaces the earlier notification instead of adding one.
		notificationManager.notify(25278, notification);
		// Keep-screen-on is cleared while the button is hidden.
		if(screenAlwaysOn) {
			setScreenAlwaysOn(false);
		}
		floatButton.setVisibility(View.GONE);
	}

	/**
	 * Adds or removes FLAG_KEEP_SCREEN_ON on the button window and records the state; every shown
	 * caller passes false only while screenAlwaysOn is true, so the XOR clears a flag that is set.
	 */
	private void setScreenAlwaysOn(boolean enabled) {
		if (enabled) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			windowManager.updateViewLayout(floatButton, layoutParams);
			Toast.makeText(getApplicationContext(), R.string.screen_always_on_enabled, Toast.LENGTH_SHORT).show();
			screenAlwaysOn = true;
		} else {
			layoutParams.flags ^= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			windowManager.updateViewLayout(floatButton, layoutParams);
			Toast.makeText(getApplicationContext(), R.string.screen_always_on_disabled, Toast.LENGTH_SHORT).show();
			screenAlwaysOn = false;
		}
	}

	/**
	 * Exact match against the known keyboard list first, then a substring test on five package
	 * prefixes such as com.android.inputmethod, so variants of those keyboards count too.
	 */
	private boolean isInputMethod(String packageName) {
		if (inputMethodPackages != null && inputMethodPackages.contains(packageName)) {
			return true;
		}
		return packageName.contains("com.baidu.input") || packageName.contains("com.google.android.inputmethod") || packageName.contains("com.android.inputmethod") || packageName.contains("com.sohu.inputmethod") || packageName.contains("com.iflytek.inputmethod");
	}

	/**
	 * Rebuilds every window parameter of the button from settings and adds the view. Flags are
	 * assigned afresh, so FLAG_ALT_FOCUSABLE_IM and FLAG_KEEP_SCREEN_ON come only from the current
	 * coverByInput and screenAlwaysOn.
	 */
	private void addFloatButton() {
		// Overlay windows use TYPE_APPLICATION_OVERLAY from API O, the type required there, and
		// TYPE_SYSTEM_ALERT before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		// Not focusable so keys stay with the app beneath, and not touch modal so touches outside
		// the button pass through to it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		if (coverByInput) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}
		if (screenAlwaysOn) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
		// With LEFT|TOP gravity, x and y are offsets of the window's top-left corner from the
		// screen's top-left.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		layoutParams.width = FloatIconManager.getInstance().dpToPx(getApplicationContext(), sharedPreferences.getInt("button_size", 25) + 25);
		layoutParams.height = FloatIconManager.getInstance().dpToPx(getApplicationContext(), sharedPreferences.getInt("button_size", 25) + 25);
		// Position is saved per orientation; with none saved, x defaults to screenWidth and y
		// centres the button vertically, e.g. a 2000 px screen and a 150 px button give y = 925.
		layoutParams.x = sharedPreferences.getInt(isPortrait ? "layout_x_port" : "layout_x_land", screenWidth);
		layoutParams.y = sharedPreferences.getInt(isPortrait ? "layout_y_port" : "layout_y_land", (screenHeight-layoutParams.height)/2);
		// The button starts at full alpha and the idle timer is started so it dims later if that
		// is on.
		floatButton.setImageAlpha(buttonAlpha);
		scheduleIdleAlpha();
		// Either a built-in icon chosen by cur_def_icon, default icon0, or the stored custom
		// image.
		boolean usedCustomIcon = sharedPreferences.getBoolean("isCustomIconUsed", false);
		if (!usedCustomIcon) {
			floatButton.setImageResource(FloatIconManager.getInstance().getIconResourceId(sharedPreferences.getString("cur_def_icon", "icon0")));
		} else {
			floatButton.setImageDrawable(FloatIconManager.getInstance().loadCustomIcon(getApplicationContext()));
		}
		floatButton.setSimpleOnGestureListener(gestureListener);
		// A failure to add, such as one from a missing overlay permission, is only printed and
		// leaves no button on screen.
		try {
			windowManager.addView(floatButton, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Move button to a random nearby position and reschedule the next move in 60s (anti-burn-in)
	private void moveFloatButtonTemporarily() {
		if (floatButton == null) {
			return;
		}
		if (tempLayoutParams == null) {
			tempLayoutParams = new WindowManager.LayoutParams();
		}
		// Copying from layoutParams each time makes the offset relative to the saved spot, so the
		// button wanders within about 20 px of it rather than drifting further away.
		tempLayoutParams.copyFrom(layoutParams);
		tempLayoutParams.x = layoutParams.x + randomOffset(40);
		tempLayoutParams.y = layoutParams.y + randomOffset(40);
		// Only the live window moves; layoutParams and the saved preferences keep the real
		// position.
		windowManager.updateViewLayout(floatButton, tempLayoutParams);
		handler.removeCallbacks(antiBurnRunnable);
		handler.postDelayed(antiBurnRunnable, 60000);
	}

	private boolean isAutoRotationOn() {
		// Missing setting reads as 0, which counts as off.
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	private boolean isBluetoothOn() {
		// No adapter reads as off.
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			return BluetoothAdapter.getDefaultAdapter().isEnabled();
		}
		return false;
	}

	private boolean isNotificationEnabled() {
		return NotificationManagerCompat.from(this).areNotificationsEnabled();
	}

	private boolean isWifiOn() {
		return ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}

	/**
	 * From API P the global lock action is used; before it locking goes through the device admin
	 * built on AdminReceiver, and without that grant only a toast is shown.
	 */
	private void lockScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
		} else {
			if (devicePolicy.isAdminActive(adminComponent)) {
				devicePolicy.lockNow();
			} else {
				Toast.makeText(getApplicationContext(), R.string.description, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void splitScreen() {
		// The split-screen global action exists from API N; older devices get a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
		} else {
			Toast.makeText(getApplicationContext(), R.string.splitscreen_cannot_use, Toast.LENGTH_SHORT).show();
		}
	}

	private void volumeUp() {
		((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Removal errors, such as the view not being attached, are ignored so the call can be made in
	 * any state.
	 */
	private void removeFloatButton() {
		if (windowManager != null) {
			try {
				windowManager.removeViewImmediate(floatButton);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Acts only while the strip is on screen: cancels its pending close timer, removes the view
	 * and clears quickSettingsShowing, the only place that flag is cleared.
	 */
	private void removeQuickSettings() {
		if (windowManager != null && quickSettingsView != null && quickSettingsView.isShown()) {
			handler.removeCallbacks(hideQuickSettingsRunnable);
			try {
				windowManager.removeViewImmediate(quickSettingsView);
			} catch (Exception ignored) {
			}
			quickSettingsShowing = false;
		}
	}

	/**
	 * Opens the system page where the user grants this package permission to write settings.
	 */
	private void requestWriteSettings() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

	/**
	 * Reads the seven gesture actions; defaults are back for a tap, none for double tap,
	 * move_position for long press, lock up, notification down, back left and recents right.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		singleClickAction = sharedPreferences.getString("pref_key_single_click", "back");
		doubleClickAction = sharedPreferences.getString("pref_key_double_click", "none");
		longPressAction = sharedPreferences.getString("pref_key_long_press", "move_position");
		swipeUpAction = sharedPreferences.getString("pref_key_swap_up", "lock");
		swipeDownAction = sharedPreferences.getString("pref_key_swap_down", "notification");
		swipeLeftAction = sharedPreferences.getString("pref_key_swap_left", "back");
		swipeRightAction = sharedPreferences.getString("pref_key_swap_right", "recents");
	}

	/**
	 * A dialog from a service needs an overlay window type, set per API level as for the button;
	 * the OK button only closes it.
	 */
	private void showNotificationPermissionDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title)
				.setMessage(R.string.open_notification_note)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		alertDialog.show();
	}

	/**
	 * The strip view is inflated once and reused; each call refreshes every icon from current
	 * system state, attaches the listeners and adds the view. performAction calls it only when the
	 * strip is not shown.
	 */
	private void showQuickSettings() {
		// Snapshot of the ringer mode that the ring-mode tile then cycles from.
		ringerMode = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		if (quickSettingsView == null) {
			quickSettingsView = inflater.inflate(R.layout.layout_quick_settings, null);
		}
		ImageView screenImageView = quickSettingsView.findViewById(R.id.iv_screen);
		screenImageView.setImageResource(screenAlwaysOn ? R.drawable.ic_qs_screen_always_on : R.drawable.ic_qs_screen_always_on_off);
		screenImageView.setOnClickListener(clickListener);
		ImageView volumeImageView = quickSettingsView.findViewById(R.id.iv_volume);
		volumeImageView.setLongClickable(true);
		volumeImageView.setOnClickListener(clickListener);
		volumeImageView.setOnLongClickListener(longClickListener);
		ImageView ringmodeImageView = quickSettingsView.findViewById(R.id.iv_ringmode);
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			ringmodeImageView.setImageResource(R.drawable.ic_qs_ringmode_normal);
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			ringmodeImageView.setImageResource(R.drawable.ic_qs_ringmode_vibrate);
		} else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			ringmodeImageView.setImageResource(R.drawable.ic_qs_ringmode_silent);
		} else {
			ringmodeImageView.setImageResource(R.drawable.ic_qs_ringmode_normal);
		}
		ringmodeImageView.setOnClickListener(clickListener);
		ImageView wifiImageView = quickSettingsView.findViewById(R.id.iv_wifi);
		wifiImageView.setLongClickable(true);
		wifiImageView.setImageResource(isWifiOn() ? R.drawable.ic_qs_wifi_on : R.drawable.ic_qs_wifi_off);
		wifiImageView.setOnClickListener(clickListener);
		wifiImageView.setOnLongClickListener(longClickListener);
		ImageView bluetoothImageView = quickSettingsView.findViewById(R.id.iv_bluetooth);
		bluetoothImageView.setLongClickable(true);
		bluetoothImageView.setImageResource(isBluetoothOn() ? R.drawable.ic_qs_bluetooth_on : R.drawable.ic_qs_bluetooth_off);
		bluetoothImageView.setOnClickListener(clickListener);
		bluetoothImageView.setOnLongClickListener(longClickListener);
		ImageView orientationImageView = quickSettingsView.findViewById(R.id.iv_orientation);
		orientationImageView.setImageResource(isAutoRotationOn() ? R.drawable.ic_qs_rotation_on : R.drawable.ic_qs_rotation_locked);
		orientationImageView.setOnClickListener(clickListener);
		ImageView powerImageView = quickSettingsView.findViewById(R.id.iv_power);
		powerImageView.setOnClickListener(clickListener);
		WindowManager.LayoutParams quickSettingsParams = new WindowManager.LayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			quickSettingsParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			quickSettingsParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		quickSettingsParams.format = PixelFormat.RGBA_8888;
		quickSettingsParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		quickSettingsParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Placed 8 dp in from the left edge and 60 dp above the button's top, as wide as the
		// screen less 8 dp on each side and 40 dp tall.
		quickSettingsParams.x = FloatIconManager.getInstance().dpToPx(getApplicationContext(), 8);
		quickSettingsParams.y = layoutParams.y - FloatIconManager.getInstance().dpToPx(getApplicationContext(), 60);
		quickSettingsParams.width = screenWidth - FloatIconManager.getInstance().dpToPx(getApplicationContext(), 16);
		quickSettingsParams.height = FloatIconManager.getInstance().dpToPx(getApplicationContext(), 40);
		windowManager.addView(quickSettingsView, quickSettingsParams);
		quickSettingsShowing = true;
		// The strip closes itself after 3000 ms unless a ring-mode tap restarts the timer.
		handler.postDelayed(hideQuickSettingsRunnable, 3000);
	}

	private void switchToLastApp() {
		// Above API M two recents presses 220 ms apart are used, which on those versions switches
		// to the previous app; the tracked previous app is not used there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			performGlobalAction(GLOBAL_ACTION_RECENTS);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					performGlobalAction(GLOBAL_ACTION_RECENTS);
				}
			}, 220);
			return;
		}
		Intent intent;
		// At API M and below, the app recorded by onAccessibilityEvent as previous is relaunched;
		// with none recorded yet a toast says so.
		if (previousClass == null || previousPackage == null) {
			Toast.makeText(getApplicationContext(), R.string.no_previous_app, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the component of the package's launch intent is reused, wrapped in a fresh
		// MAIN/LAUNCHER intent; a package with no launch intent gives the switch-failed toast.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(previousPackage);
		if (launchIntent != null) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(launchIntent.getComponent());
		} else {
			intent = null;
		}
		if (intent == null) {
			Toast.makeText(getApplicationContext(), R.string.switch_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// These flags bring an existing task to the front where possible instead of starting a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		try {
			getApplicationContext().startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.switch_fail, Toast.LENGTH_SHORT).show();
		}
	}

	// Uses Accessibility Service TAKE_SCREENSHOT (API 28+) or ScreenShotActivity
	public void takeScreenshot() {
		// On API P and later the button is hidden while the global screenshot runs and shown again
		// 2200 ms later, whatever the capture's outcome.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (floatButton != null && floatButton.isShown()) {
				floatButton.setVisibility(View.GONE);
				// Hide button so it doesn't appear in the screenshot
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						floatButton.setVisibility(View.VISIBLE);
					}
				}, 2200);
			}
			performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (floatButton != null && floatButton.isShown()) {
				floatButton.setVisibility(View.GONE);
			}
			Intent intent = new Intent(this, ScreenShotActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), R.string.screenshot_cannot_use, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the action named by a gesture setting; action must not be null. The checks are separate
	 * ifs over distinct names, so one call runs one branch and an unknown name does nothing.
	 */
	public void performAction(String action) {
		// none only closes the quick-settings strip when it is showing.
		if (action.equals("none") && quickSettingsView != null && quickSettingsView.isShown()) {
			removeQuickSettings();
		}
		// While the strip is showing, back closes it instead of going back in the app.
		if (action.equals("back")) {
			vibrate(vibrateEnabled);
			if (quickSettingsView != null && quickSettingsView.isShown()) {
				removeQuickSettings();
			} else {
				performGlobalAction(GLOBAL_ACTION_BACK);
			}
		}
		if (action.equals("home")) {
			vibrate(vibrateEnabled);
			// By default home starts homeIntent and falls back to the global home action if that
			// start throws; homeUseSystemWay skips straight to the global action.
			if (!homeUseSystemWay) {
				try {
					startActivity(homeIntent);
				} catch (Exception e) {
					performGlobalAction(GLOBAL_ACTION_HOME);
				}
			} else {
				performGlobalAction(GLOBAL_ACTION_HOME);
			}
			removeQuickSettings();
		}
		if (action.equals("recents")) {
			vibrate(vibrateEnabled);
			performGlobalAction(GLOBAL_ACTION_RECENTS);
			removeQuickSettings();
		}
		if (action.equals("lastapp")) {
			vibrate(vibrateEnabled);
			switchToLastApp();
			removeQuickSettings();
		}
		if (action.equals("lock")) {
			vibrate(vibrateEnabled);
			lockScreen();
			removeQuickSettings();
		}
		if (action.equals("move_position")) {
			vibrate(vibrateEnabled);
			// Unlocking the position turns off fling handling until the button is locked again.
			floatButton.setPositionLocked(false);
			removeQuickSettings();
		}
		if (action.equals("notification")) {
			vibrate(vibrateEnabled);
			performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
			removeQuickSettings();
		}
		if (action.equals("quicksetting")) {
			vibrate(vibrateEnabled);
			// A second quicksetting press while the strip is open pulls down the notification
			// shade and closes the strip.
			if (quickSettingsView != null && quickSettingsView.isShown()) {
				performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
				removeQuickSettings();
			} else {
				showQuickSettings();
			}
		}
		if (action.equals("screenshot")) {
			vibrate(vibrateEnabled);
			removeQuickSettings();
			takeScreenshot();
		}
		// temp_hide does not vibrate and only runs while the button is visible; it returns after
		// tempHideTime seconds, default 3, that is 3000 ms.
		if (action.equals("temp_hide") && floatButton != null && floatButton.isShown()) {
			floatButton.setVisibility(View.GONE);
			removeQuickSettings();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					floatButton.setVisibility(View.VISIBLE);
				}
			}, tempHideTime * 1000);
		}
		// hide leaves the strip in place; the button goes to the status bar when notifications are
		// allowed, otherwise a dialog is shown.
		if (action.equals("hide")) {
			vibrate(vibrateEnabled);
			if (isNotificationEnabled()) {
				hideToStatusBar(1);
			} else {
				showNotificationPermissionDialog();
			}
		}
		if (action.equals("splitscreen")) {
			vibrate(vibrateEnabled);
			splitScreen();
			removeQuickSettings();
		}
		if (action.equals("menu_key")) {
			vibrate(vibrateEnabled);
			// Sends key code 82, the menu key, through the root shell.
			shellExecutor.runAsRoot("input keyevent 82\n");
			removeQuickSettings();
		}
		if (action.equals("close_cur_app")) {
			vibrate(vibrateEnabled);
			// Force-stops the current foreground app as root, never this app's own two package
			// names and nothing when no app has been recorded yet.
			if (currentPackage != null &&
					(!currentPackage.equals("com.bs.smarttouch")) &&
					(!currentPackage.equals("com.bs.smarttouch.gp")))
			{
				String command = "am force-stop " + currentPackage + "\n";
				shellExecutor.runAsRoot(command);
			}
			removeQuickSettings();
		}
		if (action.equals("lock_root")) {
			vibrate(vibrateEnabled);
			// Sends key code 26, the power key, through the root shell.
			shellExecutor.runAsRoot("input keyevent 26\n");
			removeQuickSettings();
		}
	}

	public void setTempHidden(boolean hidden) {
		// Records the flag and shows or hides the button to match.
		tempHidden = hidden;
		floatButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	public void vibrate(boolean enabled) {
		// Does nothing when the argument is false or the device has no vibrator service.
		if (enabled && vibrator != null) {
			vibrator.vibrate(vibrateLength);
		}
	}

	/**
	 * Restarts the idle timer; with the default idle_alpha_time of 5 the button dims to
	 * buttonAlphaIdle 5000 ms after the last call. Nothing happens while idle dimming is off.
	 */
	public void scheduleIdleAlpha() {
		if (idleAlphaEnabled) {
			handler.removeCallbacks(idleAlphaRunnable);
			handler.postDelayed(idleAlphaRunnable, idleAlphaTime * 1000);
		}
	}

	/**
	 * Stops a pending dim and puts the button back to its normal alpha, only while idle dimming is
	 * on.
	 */
	public void cancelIdleAlpha() {
		if (idleAlphaEnabled) {
			handler.removeCallbacks(idleAlphaRunnable);
			if (floatButton != null) {
				floatButton.setImageAlpha(buttonAlpha);
			}
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
		// Between action_screenshot_begin and its success or cancel broadcast, every event
		// searches the active window for the capture permission dialog.
		if (screenshotInProgress) {
			AccessibilityNodeInfo rootNode = getRootInActiveWindow();
			if (rootNode != null) {
				// Look for the "don't show again" checkbox and the "start now" button of the permission dialog shown during a screenshot
				List<AccessibilityNodeInfo> dontShowNodes = rootNode.findAccessibilityNodeInfosByText("不再显示");
				List<AccessibilityNodeInfo> dontShowNodesEnglish = rootNode.findAccessibilityNodeInfosByText("Don't show again");
				List<AccessibilityNodeInfo> dontShowNodesTraditionalLong = rootNode.findAccessibilityNodeInfosByText("不要再顯示");
				List<AccessibilityNodeInfo> dontShowNodesTraditional = rootNode.findAccessibilityNodeInfosByText("不再顯示");
				List<AccessibilityNodeInfo> startNodes = rootNode.findAccessibilityNodeInfosByText("立即开始");
				List<AccessibilityNodeInfo> startNodesEnglish = rootNode.findAccessibilityNodeInfosByText("START NOW");
				List<AccessibilityNodeInfo> startNodesTraditional = rootNode.findAccessibilityNodeInfosByText("立即開始");
				// Each label is tried in turn until one gives matches: simplified Chinese,
				// English, then the two traditional Chinese forms.
				if (dontShowNodes == null || dontShowNodes.size() <= 0) {
					dontShowNodes = dontShowNodesEnglish;
				}
				if (dontShowNodes == null || dontShowNodes.size() <= 0) {
					dontShowNodes = dontShowNodesTraditionalLong;
				}
				if (dontShowNodes == null || dontShowNodes.size() <= 0) {
					dontShowNodes = dontShowNodesTraditional;
				}
				// Auto-check the "don't show again" checkbox
				if (dontShowNodes != null && dontShowNodes.size() > 0 && dontShowNodes.get(0).isClickable() && dontShowNodes.get(0).isCheckable() && !dontShowNodes.get(0).isChecked()) {
					dontShowNodes.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
				}

				if (startNodes == null || startNodes.size() <= 0) {
					startNodes = startNodesEnglish;
				}
				if (startNodes == null || startNodes.size() <= 0) {
					startNodes = startNodesTraditional;
				}
				// Click the start button after 200ms
				if (startNodes != null && startNodes.size() > 0 && startNodes.get(0).isClickable()) {
					final List<AccessibilityNodeInfo> startNodes2 = startNodes;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startNodes2.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
						}
					}, 200);
				}
			}
		}

		// Window-state changes track the foreground app for switchToLastApp and the close_cur_app
		// action.
		if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			String packageName = accessibilityEvent.getPackageName() != null ? accessibilityEvent.getPackageName().toString() : "";
			String className = accessibilityEvent.getClassName() != null ? accessibilityEvent.getClassName().toString() : "";
			// Launchers, the system UI, in-call screens and the android package are never
			// recorded; above API M input methods and windows that appear while the strip is open
			// are skipped too.
			if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || !quickSettingsShowing && !isInputMethod(packageName)) && !launcherPackages.contains(packageName) && !"com.android.systemui".equals(packageName) && !className.contains("com.android.incallui") && !"android".equals(packageName)) {
				if (currentPackage != null) {
					// The same package again changes nothing, so previousPackage always names a
					// different app from currentPackage.
					if (currentPackage.equals(packageName)) {
						return;
					}
					previousPackage = currentPackage;
					previousClass = currentClass;
				}
				currentPackage = packageName;
				currentClass = className;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		removeQuickSettings();
		if (orientation != configuration.orientation) {
			orientation = configuration.orientation;
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();
			swipeThreshold = (screenHeight * 2) / 5;
			removeFloatButton();
			addFloatButton();
			// Entering landscape hides a visible button with reason 0 when auto-hide is on.
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (autoHideEnabled && floatButton != null && floatButton.isShown()) {
					hideToStatusBar(0);
				}
			} else if (floatButton != null && !floatButton.isShown() && hideReason == 0) {
				floatButton.setVisibility(View.VISIBLE);
				notificationManager.cancel(25278);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Keep-screen-on always starts off, whatever state the service had before.
		screenAlwaysOn = false;
		autoHideEnabled = sharedPreferences.getBoolean("isAutoHideEnabled", false);
		manualHideEnabled = sharedPreferences.getBoolean("isManualHideEnabled", true);
		antiScreenBurnEnabled = sharedPreferences.getBoolean("isAntiScreenBurnEnabled", false);
		tempMoveEnabled = sharedPreferences.getBoolean("isTempMoveEnabled", false);
		coverByInput = sharedPreferences.getBoolean("isCoverByInput", true);
		vibrateEnabled = sharedPreferences.getBoolean("isVibrateEnabled", false);
		longPressVibrateEnabled = sharedPreferences.getBoolean("isLongpressVibrateEnabled", false);
		buttonAlpha = sharedPreferences.getInt("button_alpha", 255);
		idleAlphaEnabled = sharedPreferences.getBoolean("isIdleAlphaEnabled", false);
		buttonAlphaIdle = sharedPreferences.getInt("button_alpha_idle", 128);
		vibrateLength = sharedPreferences.getInt("vibrate_length", 30);
		longPressTime = sharedPreferences.getInt("long_press_time", 300);
		tempMoveTime = sharedPreferences.getInt("temp_move_time", 2);
		tempHideTime = sharedPreferences.getInt("temp_hide_time", 3);
		idleAlphaTime = sharedPreferences.getInt("idle_alpha_time", 5);
		keepCenterWhenScale = sharedPreferences.getBoolean("keep_center_when_scale", true);
		homeUseSystemWay = sharedPreferences.getBoolean("home_use_system_way", false);
		quickSettingsShowing = false;
		devicePolicy = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, AdminReceiver.class);
		launcherPackages = queryLauncherPackages(getApplicationContext());
		inputMethodPackages = Arrays.asList(INPUT_METHOD_PACKAGES);
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Created on the service's main thread, so every posted runnable touches the views on that
		// thread.
		handler = new Handler();
		hideQuickSettingsRunnable = new Runnable() {
			@Override
			public void run() {
				removeQuickSettings();
			}
		};
		idleAlphaRunnable = new Runnable() {
			@Override
			public void run() {
				if (floatButton != null) {
					floatButton.setImageAlpha(buttonAlphaIdle);
				}
			}
		};
		antiBurnRunnable = new Runnable() {
			@Override
			public void run() {
				moveFloatButtonTemporarily();
			}
		};
		orientation = getResources().getConfiguration().orientation;
		vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		// The shell wrapper used by the root-only actions in performAction.
		shellExecutor = new RootShell(this);
		loadPreferences();
		homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		actionReceiver = new ActionReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("show_float_button_again");
		intentFilter.addAction("action_jian_gesture_function_changed");
		intentFilter.addAction("action_adj_dialog_setting_changed");
		intentFilter.addAction("action_icon_size_alpha_changed");
		intentFilter.addAction("update_button_icon");
		intentFilter.addAction("time_setting_update");
		intentFilter.addAction("keep_center_update");
		intentFilter.addAction("pro_home_system_way_update");
		intentFilter.addAction("action_screenshot_begin");
		intentFilter.addAction("action_screenshot_success");
		intentFilter.addAction("action_screenshot_cancel");
		intentFilter.addAction("action_launch_recent_apps");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Package broadcasts only match a filter that declares the package data scheme, so they
		// need their own filter on the same receiver.
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addDataScheme("package");
		// Both registrations are not exported, so only broadcasts from this app reach the
		// receiver.
		ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, actionReceiver, packageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		// Views are removed before windowManager is nulled, because both removal helpers return
		// early when it is null.
		removeFloatButton();
		removeQuickSettings();
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
		actionReceiver = null;
		floatButton = null;
		windowManager = null;
		devicePolicy = null;
		adminComponent = null;
		shellExecutor = null;
		// Clears any status-bar notification left by a hide, using the same id as hideToStatusBar.
		notificationManager.cancel(25278);
		notificationManager = null;
		super.onDestroy();
	}

	@Override
	public void onInterrupt() {}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		swipeThreshold = (screenHeight * 2) / 5;
		layoutParams = new WindowManager.LayoutParams();
		floatButton = new FloatingTouchView(getApplicationContext(), this);
		try {
			addFloatButton();
			// The first anti-burn drift is due 60000 ms after connecting; each run then schedules
			// the next one.
			if (antiScreenBurnEnabled) {
				handler.postDelayed(antiBurnRunnable, 60000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ActionReceiver extends BroadcastReceiver {
		/**
		 * Each action is checked by its own if; setting broadcasts carry the key in key_changed
		 * and the value in key_new_value.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The tap on the hide notification arrives here; hideReason is left as it was.
			if (intent.getAction().equals("show_float_button_again") && floatButton != null) {
				floatButton.setVisibility(View.VISIBLE);
			}
			if (intent.getAction().equals("action_jian_gesture_function_changed")) {
				String keyChanged = intent.getStringExtra("key_changed");
				String newValue = intent.getStringExtra("key_new_value");
				applyStringSetting(keyChanged, newValue);
			}
			if (intent.getAction().equals("action_adj_dialog_setting_changed")) {
				String keyChanged = intent.getStringExtra("key_changed");
				boolean newValue = intent.getBooleanExtra("key_new_value", false);
				applyBooleanSetting(keyChanged, newValue);
			}
			if (intent.getAction().equals("action_icon_size_alpha_changed")) {
				String keyChanged = intent.getStringExtra("key_changed");
				// A missing value is read as 0.
				int newValue = intent.getIntExtra("key_new_value", 0);
				applyIntSetting(keyChanged, newValue);
			}
			// Re-reads all four timing settings with the same defaults as onCreate.
			if (intent.getAction().equals("time_setting_update")) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				longPressTime = sharedPreferences.getInt("long_press_time", 300);
				tempMoveTime = sharedPreferences.getInt("temp_move_time", 2);
				tempHideTime = sharedPreferences.getInt("temp_hide_time", 3);
				idleAlphaTime = sharedPreferences.getInt("idle_alpha_time", 5);
			}
			if (intent.getAction().equals("keep_center_update")) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				keepCenterWhenScale = sharedPreferences.getBoolean("keep_center_when_scale", true);
			}
			if (intent.getAction().equals("pro_home_system_way_update")) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				homeUseSystemWay = sharedPreferences.getBoolean("home_use_system_way", false);
			}
			if (intent.getAction().equals("update_button_icon")) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean useCustom = sharedPreferences.getBoolean("isCustomIconUsed", false);
				if (!useCustom) {
					floatButton.setImageResource(FloatIconManager.getInstance().getIconResourceId(sharedPreferences.getString("cur_def_icon", "icon0")));
				} else {
					floatButton.setImageDrawable(FloatIconManager.getInstance().loadCustomIcon(getApplicationContext()));
				}
			}
			// Screen off clears keep-screen-on and stops the anti-burn drift.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (screenAlwaysOn) {
					setScreenAlwaysOn(false);
				}
				if (antiScreenBurnEnabled) {
					handler.removeCallbacks(antiBurnRunnable);
				}
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on restarts the drift 60000 ms later.
				if (antiScreenBurnEnabled) {
					handler.removeCallbacks(antiBurnRunnable);
					handler.postDelayed(antiBurnRunnable, 60000);
				}
			}
			// A newly installed package may be a launcher, so the list is rebuilt.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				launcherPackages = queryLauncherPackages(getApplicationContext());
			}
			if (intent.getAction().equals("action_screenshot_begin")) {
				screenshotInProgress = true;
			}
			if (intent.getAction().equals("action_screenshot_success")) {
				// Success and cancel both end the dialog clicking and show the button again,
				// setting hideReason to -1 so orientation changes no longer act on it.
				screenshotInProgress = false;
				if (floatButton != null && !floatButton.isShown()) {
					floatButton.setVisibility(View.VISIBLE);
					hideReason = -1;
				}
			}
			if (intent.getAction().equals("action_screenshot_cancel")) {
				screenshotInProgress = false;
				if (floatButton != null && !floatButton.isShown()) {
					floatButton.setVisibility(View.VISIBLE);
					hideReason = -1;
				}
			}
			if (intent.getAction().endsWith("action_launch_recent_apps")) {
				// Opens the recents screen.
				performGlobalAction(GLOBAL_ACTION_RECENTS);
			}
		}
	}
}
