package com.lannoren.craft.theft.premium.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.lannoren.craft.theft.premium.R;

/**
 * Preview of the chosen map, with a Next button to the installing screen.
 */
public class PreviewActivity extends BaseAdActivity {

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        // Order 3 picks this screen's ad rows. It reuses the finding layout for the webview and
        // Next button that showPage looks up.
        super.initActivity(savedInstanceState, R.layout.activity_finding, 3);
        MainActivity.showPage(this, "preview.html", InstallingActivity.class);
    }
}
