/*
 * Shows a help screen whose text depends on the phone brand, with the action bar's up arrow
 * enabled.
 */
package com.bs.smarttouch;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 后台保活设置说明，按手机品牌显示
 */
public class BackgroundSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_background_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The string resource name is built from the brand key, so the key "xiaomi" looks up
        // keep_background_xiaomi.
        int textId = getResources().getIdentifier("keep_background_" + BrandUtils.getBrandKey(), "string", getPackageName());
        ((TextView) findViewById(R.id.tv_keep_background)).setText(textId);
    }
}
