/*
 * Runs the main settings screen: it loads the gesture preferences, wires each entry row and
 * toolbar menu item to a dialog or another screen, and sends a broadcast whenever a gesture
 * preference changes. Flags in SharedPreferences control one-time dialogs, such as first-run help
 * and change history, and the red dots shown on unvisited rows. onCreate must run first, because
 * it sets the preference stores, the device-policy handles and both switches that onResume and the
 * dialogs rely on. onResume syncs the switches with the real accessibility and device-admin state
 * each time the screen returns. A receiver registered in onCreate and removed in onDestroy handles
 * the custom-icon flow: it opens the gallery picker, whose result reaches onActivityResult.
 */
package com.bs.smarttouch;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class MainActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * Default preference store; holds the gesture settings, the first_run flag and the red-dot
     * "viewed" flags.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Separate "change_history" store whose only use here is the flag for showing the
     * change-history dialog once.
     */
    private SharedPreferences historyPrefs;
    /**
     * Created lazily by showUiSettingDialog and then reused, so it stays null until the style row
     * is first clicked; CustomIconReceiver checks for that.
     */
    private AdjustDialog uiSettingDialog;
    /**
     * Mirrors the first_run preference; while true, onResume skips the overlay check, which the
     * first-run dialog's OK button makes instead.
     */
    private boolean firstRun;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private CustomIconReceiver iconReceiver;

    /**
     * Reflects whether the accessibility service is on; onResume sets it from the real state
     * rather than from user input.
     */
    private Switch allSwitch;
    /**
     * Reflects whether device admin is active; on API 28 and above its row is hidden.
     */
    private Switch lockSwitch;

    /**
     * 检查辅助功能是否已经开启
     *
     * @param context 上下文对象
     * @return 若已开启则返回true，否则返回false
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        // Lists only enabled services that report generic feedback, then looks for this app's
        // service by its package/.Class id string; any other entry, or an empty list, gives false.
        AccessibilityManager accessibilityManager = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : list) {
            if (info.getId().equals("com.bs.smarttouch/.SmartTouchService")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断设备管理器权限是否已开启
     */
    private boolean isAdminActive() {
        // Needs devicePolicyManager and adminComponent, which onCreate sets, so this works only
        // after onCreate and before onDestroy clears them.
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * 申请设备管理器权限
     */
    private void requestAdminPermission() {
        // Opens the system screen for granting admin rights to AdminReceiver, with the app's
        // description string as the explanation; the outcome is not read here, but the next
        // onResume syncs lockSwitch with isAdminActive().
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.description));
        startActivity(intent);
    }

    /**
     * 辅助功能开关变化时的提示框
     *
     * @param checked true为显示打开辅助功能的提示，false为显示关闭的提示
     */
    private void showAccessibilityPrompt(final boolean checked) {
        // Only one dialog serves both directions, because turning the service on or off has to be
        // done in system accessibility settings, not from inside the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(checked ? R.string.open_accserv : R.string.close_accserv);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.goto_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel puts the switch back to the real service state. The checked-change
                // listener then fires again, but it returns early because the switch and the
                // service now match, so the prompt does not reopen.
                allSwitch.setChecked(isAccessibilityServiceEnabled(getApplicationContext()));
            }
        });
        // Not cancelable, so the user must take one of the two buttons, and the switch is always
        // resynced or settings opened.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 新版本开启后第一次显示的用途说明
     *
     * @param cancelable 点击其它任意位置能否退出
     */
    private void showFirstRunDialog(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_des);
        builder.setTitle(R.string.use_tips);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the first-run path does the overlay check and clears the flag; opening this
                // dialog again later (cancelable) does nothing on OK.
                if (firstRun) {
                    // 检查是否能浮窗
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getApplicationContext())) {
                            showOverlayPermissionDialog();
                        }
                    }
                    // Persisting false keeps the dialog from showing on the next launch, and
                    // clearing the field lets onResume take over the overlay check from then on.
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("first_run", false);
                    editor.apply();
                    firstRun = false;
                }
            }
        });
        // The first-run call passes false, so back or an outside tap cannot dismiss it and OK is
        // the only way out.
        builder.setCancelable(cancelable);
        builder.create().show();
    }

    /**
     * Shows the change-history text; the OK button only dismisses. onCreate calls it once per flag
     * with cancelable false, and the about dialog calls it with true.
     */
    private void showChangeHistoryDialog(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.change_history_content);
        builder.setTitle(R.string.change_history);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(cancelable);
        builder.create().show();
    }

    /**
     * 复制邮箱地址到剪贴板
     */
    private void copyEmailAddress() {
        // Puts the email_info string on the clipboard under the label "email" and confirms with a
        // short toast.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("email", getString(R.string.email_info)));
        Toast.makeText(this, R.string.email_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示关于悬浮键的对话框
     */
    private void showAboutDialog() {
        // Positive button opens change history (cancelable), negative copies the email; the dialog
        // itself can be dismissed by tapping outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.about_jian);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.change_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showChangeHistoryDialog(true);
            }
        });
        builder.setNegativeButton(R.string.copy_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                copyEmailAddress();
            }
        });
        builder.create().show();
    }

    /**
     * 跳转到应用商店界面
     */
    private void openMarketPage() {
        try {
            // The market: scheme needs an installed app to handle it; without one, startActivity
            // throws, the exception is caught and printed, and the user sees nothing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK makes the store page open in its own task, not on this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示样式设置对话框
     */
    private void showUiSettingDialog() {
        // Keeping one instance means the dialog's state lasts across openings, and the custom-icon
        // broadcast reaches the same dialog the user opened.
        if (uiSettingDialog == null) {
            uiSettingDialog = new AdjustDialog(this);
        }

        uiSettingDialog.show();
    }

    /**
     * 双击手势开关提示
     */
    private void showDoubleClickWarning() {
        // Shown from the double-click preference's click listener, before its selection list
        // opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.double_click_warning);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**
     * 如果未开启悬浮窗权限，弹出此提示
     */
    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.drawoverlays_permission_not_granted);
        // The message gets an extra tip appended when RomChecker.isMiui() is true.
        if (RomChecker.isMiui()) {
            message += getString(R.string.miui_tips);
        }

        builder.setMessage(message);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.goto_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent overlaysIntent, vendorSettingIntent = null;
                // Two intents are built: vendorSettingIntent is tried first, and overlaysIntent is
                // the fallback when starting it throws, for example when the named activity is
                // missing. When neither RomChecker check matches, both point to the standard
                // overlay-permission screen for this package.
                if (!RomChecker.isMiui()) {
                    overlaysIntent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    overlaysIntent.setData(Uri.parse("package:" + getPackageName()));
                    if (RomChecker.isHuawei()) {
                        vendorSettingIntent = new Intent();
                        vendorSettingIntent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
                    } else {
                        vendorSettingIntent = overlaysIntent;
                    }
                } else {
                    // On the isMiui() path the fallback is the app-details settings screen, and
                    // the first choice is the vendor permission editor, given this package name as
                    // an extra.
                    overlaysIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    overlaysIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    vendorSettingIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    vendorSettingIntent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    vendorSettingIntent.putExtra("extra_pkgname", getPackageName());
                }

                try {
                    startActivity(vendorSettingIntent);
                } catch (Exception e) {
                    startActivity(overlaysIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel closes the whole activity, so the settings screen stays closed until
                // overlay permission is granted; onResume shows this dialog again on each return
                // while it is missing.
                finish();
            }
        });
        // Not cancelable, so back cannot get past the permission request without leaving the
        // screen.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 在设置了切换到上一次使用的软件的手势时提醒
     */
    private void showLastAppNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown from onPreferenceChange when a gesture is set to "lastapp".
        builder.setMessage(R.string.home_switch_app_notice);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 开启锁屏权限前显示的提示
     */
    private void showLockPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // From API 28 (P) on, no admin permission is requested: the user gets a notice and the
        // switch is turned back off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setMessage(R.string.lock_permission_no_need);
            builder.setTitle(R.string.title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (lockSwitch != null) {
                        lockSwitch.setChecked(false);
                    }
                }
            });
        } else {
            builder.setMessage(R.string.lock_permission_notice);
            builder.setTitle(R.string.title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The switch stays checked while the admin request runs; if the user refuses,
                    // the next onResume sets it back to false from isAdminActive().
                    if (!isAdminActive()) {
                        requestAdminPermission();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel undoes the check that opened this dialog; since lockSwitch uses a
                    // click listener, this programmatic change does not reopen the dialog.
                    lockSwitch.setChecked(false);
                }
            });
        }
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 设置长按手势时显示的提示
     */
    private void showLongPressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown from the long-press preference's click listener.
        builder.setMessage(R.string.long_press_set_notice);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for every item, so any menu click counts as handled, even ids not
            // matched here.
            switch (menuItem.getItemId()) {
                case R.id.action_about:
                    showAboutDialog();
                    break;
                case R.id.action_rate_me:
                    openMarketPage();
                    break;
            }

            return true;
        }
    };

    /**
     * 显示快速设置面板必读
     */
    private void showQuickSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown from onPreferenceChange when a gesture is set to "quicksetting"; not cancelable,
        // so the user must press OK.
        builder.setMessage(R.string.quicksetting_panel_notice);
        builder.setTitle(R.string.title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 169 is the request code that CustomIconReceiver passes to startActivityForResult; only a
        // successful pick with data is handled, and its content URI goes to FloatIconManager for
        // asynchronous processing.
        if (requestCode == 169 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                FloatIconManager.getInstance().processIconAsync(this, data.getData());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure starting the processing shows the exception text to the user in a
                // long toast.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are added before setContentView so that the layout's list shows the entries
        // from float_preference.
        addPreferencesFromResource(R.xml.float_preference);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        historyPrefs = getSharedPreferences("change_history", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        // Each red dot stays visible until its "viewed" flag becomes true; the flag defaults to
        // false, so on a fresh install all four dots show. The matching click handlers below set
        // the flag and hide the dot.
        findViewById(R.id.iv_redpoint_style).setVisibility(defaultPrefs.getBoolean("isStyleUIViewed168", false) ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.iv_redpoint).setVisibility(defaultPrefs.getBoolean("isGetproRead", false) ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.iv_redpoint_othersetting).setVisibility(defaultPrefs.getBoolean("isOtherSettingViewed", false) ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.iv_redpoint_keep_background).setVisibility(defaultPrefs.getBoolean("isKeepBackgroundSettingViewed", false) ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.rl_keep_background).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BackgroundSettingActivity.class);
                startActivity(intent);
                // The flag is written only once, on the first click; later clicks just open the
                // screen.
                if (!defaultPrefs.getBoolean("isKeepBackgroundSettingViewed", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("isKeepBackgroundSettingViewed", true);
                    editor.apply();
                    findViewById(R.id.iv_redpoint_keep_background).setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.rl_ui_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //点击样式跳转到浮窗样式
                showUiSettingDialog();
                if (!defaultPrefs.getBoolean("isStyleUIViewed168", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("isStyleUIViewed168", true);
                    editor.apply();
                    findViewById(R.id.iv_redpoint_style).setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.rl_other_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //点击其他设置跳转到其他设置
                Intent intent = new Intent(MainActivity.this, OtherSettingActivity.class);
                startActivity(intent);
                if (!defaultPrefs.getBoolean("isOtherSettingViewed", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("isOtherSettingViewed", true);
                    editor.apply();
                    findViewById(R.id.iv_redpoint_othersetting).setVisibility(View.INVISIBLE);
                }
            }
        });
        findViewById(R.id.rl_faq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //点击常见问题（FAQ）
                Intent intent = new Intent(MainActivity.this, FaqActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.rl_support_author).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //点击支持作者跳转到支持作者页面
                Intent intent = new Intent(MainActivity.this, GetProActivity.class);
                startActivity(intent);
                if (!defaultPrefs.getBoolean("isGetproRead", false)) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putBoolean("isGetproRead", true);
                    editor.apply();
                    findViewById(R.id.iv_redpoint).setVisibility(View.INVISIBLE);
                }
            }
        });
        findViewById(R.id.rl_tips).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //点击使用技巧跳转到使用技巧
                Intent intent = new Intent(MainActivity.this, TipsActivity.class);
                startActivity(intent);
            }
        });

        // Defaults to true, so the first-run dialog shows on a fresh install and on every launch
        // until its OK button is pressed.
        firstRun = defaultPrefs.getBoolean("first_run", true);
        if (firstRun) {
            showFirstRunDialog(false);
        }

        // 显示新版本修改内容
        if (historyPrefs.getBoolean("show_change_history_170", true)) {
            showChangeHistoryDialog(false);
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.putBoolean("show_change_history_170", false);
            editor.apply();
        }

        // 获取设备策略管理器
        devicePolicyManager = (DevicePolicyManager)
                getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Must be set before the lockSwitch listener and onResume, both of which call
        // isAdminActive().
        adminComponent = new ComponentName(MainActivity.this, AdminReceiver.class);

        // Every gesture preference sends its changes to onPreferenceChange, which casts the new
        // value to String, so all of these preferences must store strings.
        Preference singleClickPref = findPreference("pref_key_single_click");
        singleClickPref.setOnPreferenceChangeListener(this);

        Preference doubleClickPref = findPreference("pref_key_double_click");
        doubleClickPref.setOnPreferenceChangeListener(this);
        doubleClickPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDoubleClickWarning();
                // Returning false lets the preference go on with its normal click handling after
                // the warning is shown.
                return false;
            }
        });

        Preference longPressPref = findPreference("pref_key_long_press");
        longPressPref.setOnPreferenceChangeListener(this);
        longPressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLongPressDialog();
                return false;
            }
        });

        Preference swipeUpPref = findPreference("pref_key_swap_up");
        swipeUpPref.setOnPreferenceChangeListener(this);

        Preference swipeDownPref = findPreference("pref_key_swap_down");
        swipeDownPref.setOnPreferenceChangeListener(this);

        Preference swipeLeftPref = findPreference("pref_key_swap_left");
        swipeLeftPref.setOnPreferenceChangeListener(this);

        Preference swipeRightPref = findPreference("pref_key_swap_right");
        swipeRightPref.setOnPreferenceChangeListener(this);

        allSwitch = findViewById(R.id.sw_all);
        allSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The prompt opens only when the switch state differs from the real service state.
                // This matters because onResume sets the switch from that state, which fires this
                // listener; the early returns keep that from opening a dialog.
                if (isChecked) {
                    if (isAccessibilityServiceEnabled(getApplicationContext())) {
                        return;
                    }
                    showAccessibilityPrompt(true);
                } else {
                    if (!isAccessibilityServiceEnabled(getApplicationContext())) {
                        return;
                    }
                    showAccessibilityPrompt(false);
                }
            }
        });

        lockSwitch = findViewById(R.id.sw_lock);
        // On API 28 and above the lock row and its divider are hidden, and any admin rights
        // already granted are given up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById(R.id.ll_lock).setVisibility(View.GONE);
            findViewById(R.id.sw_lock_divider).setVisibility(View.GONE);
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.removeActiveAdmin(adminComponent);
            }
        } else {
            // A click listener, not a checked-change listener, so the setChecked calls in onResume
            // and the dialogs do not reopen the permission flow; only a user tap does.
            lockSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lockSwitch.isChecked()) {
                        showLockPermissionDialog();
                    } else {
                        // Unchecking gives up admin rights right away, without a dialog.
                        if (devicePolicyManager.isAdminActive(adminComponent)) {
                            devicePolicyManager.removeActiveAdmin(adminComponent);
                        }
                    }
                }
            });
        }

        iconReceiver = new CustomIconReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_image_resource_from_gallery");
        filter.addAction("ready_to_update_custom_icon");
        // Listens for two app-defined actions: one asks this activity to open the gallery, the
        // other tells it a custom icon is ready. onDestroy unregisters it.
        registerReceiver(iconReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The null check keeps unregisterReceiver from being called with null, which it would not
        // accept; the field is cleared only after unregistering.
        defaultPrefs = null;
        historyPrefs = null;
        devicePolicyManager = null;
        adminComponent = null;
        if (iconReceiver != null) {
            unregisterReceiver(iconReceiver);
        }
        iconReceiver = null;
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Broadcasts the gesture's key and its new string value under
        // "action_jian_gesture_function_changed", so any receiver of that action can pick up the
        // new mapping.
        String key = preference.getKey();
        String value = (String) newValue;
        Intent intent = new Intent("action_jian_gesture_function_changed");
        intent.putExtra("key_changed", key);
        intent.putExtra("key_new_value", value);
        sendBroadcast(intent);
        // Two values also show a notice: "lastapp" (switch to the last app) and "quicksetting"
        // (quick settings panel).
        if (value.equals("lastapp")) {
            showLastAppNoticeDialog();
        }
        if (value.equals("quicksetting")) {
            showQuickSettingDialog();
        }
        // Returning true lets the preference save the new value.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while firstRun is true, because the first-run dialog's OK handler makes this
        // check; after that, each resume without overlay permission shows the dialog again.
        if (!firstRun && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                showOverlayPermissionDialog();
            }
        }

        // 根据辅助功能开关状态设置开关的显示
        allSwitch.setChecked(isAccessibilityServiceEnabled(getApplicationContext()));

        lockSwitch.setChecked(isAdminActive());
    }

    /**
     * Inner class so it can call startActivityForResult on this activity and reach
     * uiSettingDialog.
     */
    private class CustomIconReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("get_image_resource_from_gallery".equals(intent.getAction())) {
                try {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");//相片类型
                    startActivityForResult(i, 169);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }

            }
            if ("ready_to_update_custom_icon".equals(intent.getAction())) {
                // If the style dialog has never been opened there is no dialog to update, and the
                // broadcast is dropped.
                if (uiSettingDialog != null) {
                    uiSettingDialog.useCustomIcon();
                }
            }
        }
    }
}
