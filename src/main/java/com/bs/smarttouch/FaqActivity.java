/*
 * Shows the FAQ screen from its layout, with the action bar's up arrow enabled.
 */
package com.bs.smarttouch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 常见问题（FAQ）
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
