package com.lannoren.craft.theft.premium.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.lannoren.craft.theft.premium.R;

/**
 * Skins page, opened from the drawer and the installing screen.
 */
public class SkinsActivity extends BaseAdActivity {

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.activity_finding, 5);
        // A null next removes the Next button, so this page is a dead end apart from Back and the
        // drawer.
        MainActivity.showPage(this, "skins.html", null);
    }
}
