/*
 * Shows the usage tips screen from its layout, with the action bar's up arrow enabled.
 */
package com.bs.smarttouch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 使用技巧
 */
public class TipsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tips);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
