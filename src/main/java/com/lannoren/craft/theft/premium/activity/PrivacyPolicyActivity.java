/*
 * Shows the privacy policy asset page as screen order 6, and passes no next screen, so showPage
 * hides the Next button.
 */
package com.lannoren.craft.theft.premium.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.lannoren.craft.theft.premium.R;

/**
 * The privacy policy page, opened from the drawer.
 */
public class PrivacyPolicyActivity extends BaseAdActivity {

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.activity_finding, 6);
        MainActivity.showPage(this, "privacy.html", null);
    }
}
