/*
 * Shows the support-the-author screen from its layout, with the action bar's up arrow enabled.
 */
package com.bs.smarttouch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 支持作者
 */
public class GetProActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_get_pro);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
