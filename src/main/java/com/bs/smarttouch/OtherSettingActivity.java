/*
 * Settings screen that loads two toggles and four time values from the default SharedPreferences
 * and writes each change back with apply(). After each write it sends a broadcast limited to this
 * package ("keep_center_update", "pro_home_system_way_update" or "time_setting_update"). The
 * broadcasts carry no data, so receivers have to read the new value from the preferences. A row
 * can also open the system notification-listener settings on Android O and later.
 */
package com.bs.smarttouch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 其他设置Activity
 */
public class OtherSettingActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private TextView longPressText;
    private TextView tempMoveText;
    private TextView tempHideText;
    private TextView idleAlphaText;
    private SharedPreferences preferences;

    /**
     * One broadcast covers all four time keys, so a receiver reloads every time setting, whichever
     * one changed.
     */
    private void saveTimeSetting(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        sendTimeSettingUpdate();
    }

    private void saveKeepCenter(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("keep_center_when_scale", value);
        editor.apply();
        sendKeepCenterUpdate();
    }

    private void saveHomeSystemWay(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("home_use_system_way", value);
        editor.apply();
        sendHomeSystemWayUpdate();
    }

    private void sendHomeSystemWayUpdate() {
        Intent intent = new Intent("pro_home_system_way_update");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendKeepCenterUpdate() {
        Intent intent = new Intent("keep_center_update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendTimeSettingUpdate() {
        Intent intent = new Intent("time_setting_update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_rm_notification: {
                // Below Android O the row only shows a message saying no setup is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    try {
                        startActivity(intent);
                        Toast.makeText(this, R.string.enable_notification, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Some devices have no activity for this settings action; the exception is
                        // caught and a message is shown instead.
                        Toast.makeText(this, "系统不支持打开Android系统的通知设置", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_need_to_set, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_other_setting);

        try {
            // getSupportActionBar() can return null under a theme without an action bar; the empty
            // catch then leaves the screen without an up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
        }

        Switch switchScaleCenter = findViewById(R.id.sw_scale_center);
        // Defaults here are true for keep-center and false for system home; the listener is
        // attached after setChecked, so showing the stored value does not write it back.
        switchScaleCenter.setChecked(preferences.getBoolean("keep_center_when_scale", true));
        switchScaleCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                saveKeepCenter(isChecked);
            }
        });


        Switch switchHomeSystem = findViewById(R.id.sw_home_system);
        switchHomeSystem.setChecked(preferences.getBoolean("home_use_system_way", false));
        switchHomeSystem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                saveHomeSystemWay(isChecked);
            }
        });

        findViewById(R.id.ll_rm_notification).setOnClickListener(this);

        SeekBar longPressSeekBar = findViewById(R.id.skbar_long_press_time);
        longPressText = findViewById(R.id.et_long_press_time);
        // Progress is (ms - 200) / 100: the default 300 ms gives step 1, and 1500 ms gives step
        // 13.
        longPressSeekBar.setProgress((preferences.getInt("long_press_time", 300) - 200) / 100);
        // The label is whole seconds plus tenths: 300 gives "0.3s" and 1500 gives "1.5s";
        // hundredths are dropped.
        longPressText.setText(preferences.getInt("long_press_time", 300) / 1000 + "." + (preferences.getInt("long_press_time", 300) % 1000 / 100) + "s");

        SeekBar tempMoveSeekBar = findViewById(R.id.skbar_temp_move_time);
        tempMoveText = findViewById(R.id.et_temp_move_time);
        // The three second-based bars use progress = seconds - 1, so the default of 2 s puts this
        // bar at step 1.
        tempMoveSeekBar.setProgress(preferences.getInt("temp_move_time", 2) - 1);
        tempMoveText.setText(preferences.getInt("temp_move_time", 2) + "s");

        SeekBar tempHideSeekBar = findViewById(R.id.skbar_temp_hide_time);
        tempHideText = findViewById(R.id.et_temp_hide_time);
        tempHideSeekBar.setProgress(preferences.getInt("temp_hide_time", 3) - 1);
        tempHideText.setText(preferences.getInt("temp_hide_time", 3) + "s");

        SeekBar idleAlphaSeekBar = findViewById(R.id.skbar_idle_alpha_time);
        idleAlphaText = findViewById(R.id.et_idle_alpha_time);
        idleAlphaSeekBar.setProgress(preferences.getInt("idle_alpha_time", 5) - 1);
        idleAlphaText.setText(preferences.getInt("idle_alpha_time", 5) + "s");

        // Listeners are attached after the initial setProgress calls, so loading the screen does
        // not save or broadcast anything.
        longPressSeekBar.setOnSeekBarChangeListener(this);
        tempMoveSeekBar.setOnSeekBarChangeListener(this);
        tempHideSeekBar.setOnSeekBarChangeListener(this);
        idleAlphaSeekBar.setOnSeekBarChangeListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * fromUser is ignored, so every step of a drag writes the preference and sends a broadcast.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.skbar_long_press_time: {
                // Step 5 stores 200 + 500 = 700 ms, which the label shows as "0.7s".
                saveTimeSetting("long_press_time", 200 + progress * 100);
                longPressText.setText(preferences.getInt("long_press_time", 300) / 1000 + "." + (preferences.getInt("long_press_time", 300) % 1000 / 100) + "s");
                break;
            }
            case R.id.skbar_temp_move_time: {
                // Step 0 stores 1 second, the smallest value these bars can produce.
                saveTimeSetting("temp_move_time", progress + 1);
                tempMoveText.setText((progress + 1) + "s");
                break;
            }
            case R.id.skbar_temp_hide_time: {
                saveTimeSetting("temp_hide_time", progress + 1);
                tempHideText.setText((progress + 1) + "s");
                break;
            }
            case R.id.skbar_idle_alpha_time: {
                saveTimeSetting("idle_alpha_time", progress + 1);
                idleAlphaText.setText((progress + 1) + "s");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Saving happens on every progress change, so the start and stop drag callbacks have nothing
     * to do.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
