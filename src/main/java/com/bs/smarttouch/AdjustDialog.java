/*
 * A settings dialog for the floating button: it loads each stored option from the default
 * SharedPreferences into its widgets, then writes each later change back and announces it by
 * broadcast. Switch changes go out as "action_adj_dialog_setting_changed", numeric changes as
 * "action_icon_size_alpha_changed", and icon changes as "update_button_icon", each with a
 * "key_changed" preference name and usually a "key_new_value". The constructor must set every
 * widget's stored value before attaching its listener, or loading values would save and broadcast
 * them again. The customize row only sends a broadcast; useCustomIcon is the public call that
 * actually switches to the custom icon.
 */
package com.bs.smarttouch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

/**
 * A single dialog is both the click listener for the style icons and the change listener for all
 * four seek bars; both callbacks dispatch on the view id.
 */
class AdjustDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private ImageView currentStyleView;
	private SeekBar vibrateSeekBar;
	private Switch hapticFeedbackSwitch;
	private SeekBar sizeSeekBar;
	private SeekBar alphaSeekBar;
	private Switch idleAlphaSwitch;
	private SeekBar idleAlphaSeekBar;
	private Switch autoHideSwitch;
	private Switch coverByInputSwitch;
	private Switch antiScreenBurnSwitch;
	private Switch longpressVibrateSwitch;
	private Switch manualHideSwitch;
	private LinearLayout longpressVibrateLayout;
	private ImageView dividerLongpressVibrate;
	private Switch tempMoveSwitch;
	/**
	 * The one store read when the dialog is built and written by every listener, so its keys and
	 * fallback values must stay the same in both places.
	 */
	private SharedPreferences preferences;
	private Context context;

	AdjustDialog(Context context) {
		super(context);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		View view = getLayoutInflater().inflate(R.layout.layout_floatview_adj, null);
		currentStyleView = view.findViewById(R.id.iv_current_style);
		// Shows the custom image when the custom flag is set, otherwise the built-in icon named by
		// "cur_def_icon", which falls back to "icon0" when unset.
		if(!preferences.getBoolean("isCustomIconUsed", false)) {
			currentStyleView.setImageResource(FloatIconManager.getInstance().getIconResourceId(preferences.getString("cur_def_icon", "icon0")));
		} else {
			currentStyleView.setImageDrawable(FloatIconManager.getInstance().loadCustomIcon(context.getApplicationContext()));	
		}
		longpressVibrateLayout = view.findViewById(R.id.ll_longpress_vibrate);
		dividerLongpressVibrate = view.findViewById(R.id.iv_divider_longpress_vibrate);
		view.findViewById(R.id.iv_style0).setOnClickListener(this);
		view.findViewById(R.id.iv_style1).setOnClickListener(this);
		view.findViewById(R.id.iv_style2).setOnClickListener(this);
		view.findViewById(R.id.iv_style3).setOnClickListener(this);
		view.findViewById(R.id.ll_customize).setOnClickListener(this);
		vibrateSeekBar = view.findViewById(R.id.skbar_vibrate);
		// Falls back to 30 when no length has been stored yet.
		vibrateSeekBar.setProgress(preferences.getInt("vibrate_length", 30));
		hapticFeedbackSwitch = view.findViewById(R.id.haptic_feedback);
		hapticFeedbackSwitch.setChecked(preferences.getBoolean("isVibrateEnabled", false));
		// The length bar can be used only while haptic feedback is on, here and in the listener
		// below.
		vibrateSeekBar.setEnabled(hapticFeedbackSwitch.isChecked());
		hapticFeedbackSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The long-press vibrate row and its divider are shown only while haptic feedback
				// is off, the inverse of the seek bar's enabled state.
				longpressVibrateLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				dividerLongpressVibrate.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				vibrateSeekBar.setEnabled(isChecked);
				// The broadcast reads the new state from the switch itself, so it does not depend
				// on the preference write that follows.
				broadcastSwitchChanged(hapticFeedbackSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isVibrateEnabled", isChecked);
				editor.apply();
			}
		});
		// Sets the starting visibility by the same rule the listener uses, since setChecked ran
		// before the listener existed and did not trigger it.
		longpressVibrateLayout.setVisibility(hapticFeedbackSwitch.isChecked() ? View.GONE : View.VISIBLE);
		dividerLongpressVibrate.setVisibility(hapticFeedbackSwitch.isChecked() ? View.GONE : View.VISIBLE);
		longpressVibrateSwitch = view.findViewById(R.id.longpress_vibrate);
		longpressVibrateSwitch.setChecked(preferences.getBoolean("isLongpressVibrateEnabled", false));
		longpressVibrateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(longpressVibrateSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isLongpressVibrateEnabled", isChecked);
				editor.apply();
			}
		});
		autoHideSwitch = view.findViewById(R.id.auto_hide);
		autoHideSwitch.setChecked(preferences.getBoolean("isAutoHideEnabled", false));
		autoHideSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(autoHideSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isAutoHideEnabled", isChecked);
				editor.apply();
			}
		});
		view.findViewById(R.id.tip_auto_hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAutoHideTip();
			}
		});
		manualHideSwitch = view.findViewById(R.id.manual_hide);
		// Manual hide, like cover-by-input below, falls back to on when unset; the other switches
		// fall back to off.
		manualHideSwitch.setChecked(preferences.getBoolean("isManualHideEnabled", true));
		manualHideSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(manualHideSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isManualHideEnabled", isChecked);
				editor.apply();
			} 
		});
		view.findViewById(R.id.tip_manual_hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManualHideTip();
			}
		});
		antiScreenBurnSwitch = view.findViewById(R.id.anti_screen_burn);
		antiScreenBurnSwitch.setChecked(preferences.getBoolean("isAntiScreenBurnEnabled", false));
		antiScreenBurnSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(antiScreenBurnSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isAntiScreenBurnEnabled", isChecked);
				editor.apply();
			}
		});
		view.findViewById(R.id.tip_anti_screen_burn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAntiScreenBurnTip();
			}
		});
		tempMoveSwitch = view.findViewById(R.id.temp_move);
		tempMoveSwitch.setChecked(preferences.getBoolean("isTempMoveEnabled", false));
		tempMoveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(tempMoveSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isTempMoveEnabled", isChecked);
				editor.apply();
			}
		});
		view.findViewById(R.id.tip_temp_move).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTempMoveTip();
			}
		});
		coverByInputSwitch = view.findViewById(R.id.cover_by_inputmethod);
		coverByInputSwitch.setChecked(preferences.getBoolean("isCoverByInput", true));
		coverByInputSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSwitchChanged(coverByInputSwitch);
				Editor editor = preferences.edit();
				editor.putBoolean("isCoverByInput", isChecked);
				editor.apply(); 
			}
		});
		view.findViewById(R.id.tip_cover_by_input).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCoverByInputTip();
			}
		});
		sizeSeekBar = view.findViewById(R.id.skbar_size);
		CheckBox sizeDefaultCheckBox = view.findViewById(R.id.size_default);
		alphaSeekBar = view.findViewById(R.id.skbar_alpha);
		CheckBox alphaDefaultCheckBox = view.findViewById(R.id.alpha_default);
		idleAlphaSeekBar = view.findViewById(R.id.skbar_alpha_idle);
		idleAlphaSwitch = view.findViewById(R.id.idle_alpha);
		CheckBox roundPicCheckBox = view.findViewById(R.id.cb_round_pic);
		// These values are set before their listeners are attached, so loading a checked default
		// does not reset a bar or send a broadcast.
		sizeDefaultCheckBox.setChecked(preferences.getBoolean("isDefaultSize", true));
		alphaDefaultCheckBox.setChecked(preferences.getBoolean("isDefaultAlpha", true));
		idleAlphaSwitch.setChecked(preferences.getBoolean("isIdleAlphaEnabled", false));
		roundPicCheckBox.setChecked(preferences.getBoolean("isRoundPicEnabled", true));
		sizeDefaultCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = preferences.edit();
				editor.putBoolean("isDefaultSize", isChecked);
				editor.apply();
				// Checking the box resets size to 25, saves it and broadcasts it; unchecking keeps
				// the current size and only unlocks the bar. After construction, setProgress also
				// reaches onProgressChanged when the value differs, which saves and broadcasts 25
				// again.
				if(isChecked) {
					sizeSeekBar.setProgress(25);
					saveInt("button_size", 25);
					broadcastSizeAlphaChanged(0, 25);
				}
				sizeSeekBar.setEnabled(!isChecked);
			} 
		});
		alphaDefaultCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = preferences.edit();
				editor.putBoolean("isDefaultAlpha", isChecked);
				editor.apply();
				// Same pattern as size, with 255, the fallback used when "button_alpha" is read.
				if(isChecked) {
					alphaSeekBar.setProgress(255);
					saveInt("button_alpha", 255);
					broadcastSizeAlphaChanged(1, 255);
				}
				alphaSeekBar.setEnabled(!isChecked);
			}
		});
		idleAlphaSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = preferences.edit();
				editor.putBoolean("isIdleAlphaEnabled", isChecked);
				editor.apply();
				// Unlike the other switches, this saves before broadcasting, then enables the
				// idle-alpha bar only while the switch is on.
				broadcastSwitchChanged(idleAlphaSwitch);
				idleAlphaSeekBar.setEnabled(isChecked);
			}
		});
		// Round-picture choice is only stored; no broadcast is sent for it.
		roundPicCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = preferences.edit();
				editor.putBoolean("isRoundPicEnabled", isChecked);
				editor.apply();
			}
		});
		view.findViewById(R.id.tip_idle_alpha).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIdleAlphaTip();
			}
		});
		// Fallbacks 25, 255 and 128 must match the values the default checkboxes and other readers
		// use for these keys.
		sizeSeekBar.setProgress(preferences.getInt("button_size", 25));
		alphaSeekBar.setProgress(preferences.getInt("button_alpha", 255));
		idleAlphaSeekBar.setProgress(preferences.getInt("button_alpha_idle", 128));
		// Each bar's enabled state follows its controlling checkbox or switch, mirroring the
		// listeners.
		sizeSeekBar.setEnabled(!sizeDefaultCheckBox.isChecked());
		alphaSeekBar.setEnabled(!alphaDefaultCheckBox.isChecked());
		idleAlphaSeekBar.setEnabled(idleAlphaSwitch.isChecked());
		setView(view);
		// Attached last, after every setProgress above, so loading stored values does not write
		// them back or broadcast them.
		vibrateSeekBar.setOnSeekBarChangeListener(this);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		alphaSeekBar.setOnSeekBarChangeListener(this);
		idleAlphaSeekBar.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Maps style 0 to 3 to a built-in drawable and the key "icon0" to "icon3", and clears the
	 * custom-icon flag. Any other index returns before the notification. Case 0 writes with apply,
	 * which is asynchronous; cases 1 to 3 use commit, which blocks until the write is done.
	 */
	private void setIconStyle(int whichStyle) {
		Editor editor = preferences.edit();
		switch(whichStyle) {
			case 0: {
				currentStyleView.setImageResource(R.drawable.float_icon_transparent);
				editor.putString("cur_def_icon", "icon0");
				editor.putBoolean("isCustomIconUsed", false);
				editor.apply();
				break;
			}
			case 1: {
				currentStyleView.setImageResource(R.drawable.float_icon_transparent_1);
				editor.putString("cur_def_icon", "icon1");
				editor.putBoolean("isCustomIconUsed", false);
				editor.commit();
				break;
			}
			case 2: {
				currentStyleView.setImageResource(R.drawable.float_icon_transparent_2);
				editor.putString("cur_def_icon", "icon2");
				editor.putBoolean("isCustomIconUsed", false);
				editor.commit();
				break;
			}
			case 3: {
				currentStyleView.setImageResource(R.drawable.float_icon_transparent_3);
				editor.putString("cur_def_icon", "icon3");
				editor.putBoolean("isCustomIconUsed", false);
				editor.commit();
				break;
			}
			default:
				return;
		}
		// Sent only after a valid style was written, so the icon is refreshed once per real
		// change.
		notifyButtonIconUpdated();
	}

	// whichChanged: 0 = size, 1 = alpha, 2 = idle alpha, 3 = vibrate length
	private void broadcastSizeAlphaChanged(int whichChanged, int newValue) {
		// If whichChanged is outside 0 to 3, no "key_changed" extra is added and the intent
		// carries only the value. For example, (2, 128) sends key "button_alpha_idle" with value
		// 128.
		Intent intent = new Intent("action_icon_size_alpha_changed");
		if(whichChanged == 0) {
			intent.putExtra("key_changed", "button_size");
		}
		if(whichChanged == 1) {
			intent.putExtra("key_changed", "button_alpha");
		}
		if(whichChanged == 2) {
			intent.putExtra("key_changed", "button_alpha_idle");
		}
		if(whichChanged == 3) {
			intent.putExtra("key_changed", "vibrate_length");
		}
		intent.putExtra("key_new_value", newValue);
		context.sendBroadcast(intent);
	}

	/**
	 * Maps the switch id to its preference key. An id not listed sends an intent with no
	 * "key_changed" extra. The value is taken from isChecked at call time.
	 */
	private void broadcastSwitchChanged(Switch view) {
		Intent intent = new Intent("action_adj_dialog_setting_changed");
		switch (view.getId()) {
		case R.id.auto_hide:
			intent.putExtra("key_changed", "isAutoHideEnabled");
			break;
		case R.id.cover_by_inputmethod:
			intent.putExtra("key_changed", "isCoverByInput");
			break;
		case R.id.anti_screen_burn:
			intent.putExtra("key_changed", "isAntiScreenBurnEnabled");
			break;
		case R.id.haptic_feedback:
			intent.putExtra("key_changed", "isVibrateEnabled");
			break;
		case R.id.idle_alpha:
			intent.putExtra("key_changed", "isIdleAlphaEnabled");
			break;
		case R.id.longpress_vibrate:
			intent.putExtra("key_changed", "isLongpressVibrateEnabled");
			break;
		case R.id.manual_hide:
			intent.putExtra("key_changed", "isManualHideEnabled");
			break;
		case R.id.temp_move:
			intent.putExtra("key_changed", "isTempMoveEnabled");
			break;
		}
		intent.putExtra("key_new_value", view.isChecked());
		context.sendBroadcast(intent);
	}

	/**
	 * Writes one int asynchronously with apply; used by each seek bar change and by the default
	 * checkboxes.
	 */
	private void saveInt(String key, int value) {
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	/**
	 * Carries no extras; it only signals that the stored icon settings have changed.
	 */
	private void notifyButtonIconUpdated() {
		Intent intent = new Intent("update_button_icon");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Each tip method builds and shows a new AlertDialog with a title, message and an OK button
	 * whose empty handler leaves closing to the dialog's default button behavior. Repeated taps
	 * open one new dialog per tap.
	 */
	private void showAntiScreenBurnTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.anti_screen_burn_tip)
		.setTitle(R.string.anti_screen_burn);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Uses the "landscape_hide" title string with the auto-hide message.
	 */
	private void showAutoHideTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.auto_hide_tip)
		.setTitle(R.string.landscape_hide);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Same tip pattern, for the cover-by-input-method switch.
	 */
	private void showCoverByInputTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.cover_by_input_tip)
		.setTitle(R.string.input_hide);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Same tip pattern, for the idle alpha setting.
	 */
	private void showIdleAlphaTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.idle_alpha_tip)
		.setTitle(R.string.button_alpha_idle);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Same tip pattern, for the manual hide switch.
	 */
	private void showManualHideTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.manual_hide_tip)
		.setTitle(R.string.manual_hide);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Same tip pattern, for the temporary move switch.
	 */
	private void showTempMoveTip() {
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(context);
		tipDialog.setMessage(R.string.temp_move_tip)
		.setTitle(R.string.temp_move);
		tipDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		});
		AlertDialog dialog = tipDialog.create();
		dialog.show();
	}
	
	/**
	 * Loads the stored custom drawable into the preview, sets the custom flag and notifies.
	 * "cur_def_icon" is left unchanged, and the custom flag is cleared again only by setIconStyle.
	 */
	public void useCustomIcon() {
		currentStyleView.setImageDrawable(FloatIconManager.getInstance().loadCustomIcon(context.getApplicationContext()));
		Editor editor = preferences.edit();
		editor.putBoolean("isCustomIconUsed", true);
		editor.apply();
		notifyButtonIconUpdated();
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored.
		switch(v.getId()) {
			case R.id.iv_style0: {
				setIconStyle(0);
				break;
			}
			case R.id.iv_style1: {
				setIconStyle(1);
				break;
			}
			case R.id.iv_style2: {
				setIconStyle(2);
				break;
			}
			case R.id.iv_style3: {
				setIconStyle(3);
				break;
			}
			case R.id.ll_customize: {
				// The dialog does not pick an image itself; it only broadcasts the request, and
				// the chosen image is applied later through useCustomIcon.
				Intent intent = new Intent("get_image_resource_from_gallery");
				context.sendBroadcast(intent);
				break;
			}
		}	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()) {
			// Code 3 in broadcastSizeAlphaChanged means the vibrate length.
			case R.id.skbar_vibrate: 
				saveInt("vibrate_length", progress);
				broadcastSizeAlphaChanged(3, progress);
				break;
			case R.id.skbar_size: {
				saveInt("button_size", progress);
				broadcastSizeAlphaChanged(0, progress);
				break;
			}
			case R.id.skbar_alpha: {
				saveInt("button_alpha", progress);
				broadcastSizeAlphaChanged(1, progress);
				break;
			}
			case R.id.skbar_alpha_idle: {
				saveInt("button_alpha_idle", progress);
				broadcastSizeAlphaChanged(2, progress);
				break;
			}
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the vibrate bar reacts when released: it plays one vibration whose length in
		// milliseconds is the bar's value. A bar left at 30 vibrates for 30 ms as a preview.
		if(seekBar.equals(vibrateSeekBar)) {
			Vibrator vibrator = (Vibrator)context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(vibrateSeekBar.getProgress());
		}
	}
}
