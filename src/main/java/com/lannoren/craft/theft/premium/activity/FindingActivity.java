/*
 * Shows a bundled HTML page with a next button that leads to the preview screen, putting a loaded
 * secondary ad in front of it when one is ready. When an ad is shown, its closing callback loads
 * the next ad and then opens the preview; with no ad ready, the click opens the preview at once.
 * Drawer items open other screens, each given the same configuration JSON, or share the app, or
 * show the rate dialog.
 */
package com.lannoren.craft.theft.premium.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.Publicidad;

public class FindingActivity extends BaseAdActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private Button nextButton;
    private WebView webView;

    /**
     * Passes the configuration JSON under APP_C_KEY so the preview screen works from the same
     * config.
     */
    private void openPreview() {
        Intent appIntent = new Intent(getApplicationContext(), PreviewActivity.class);
        appIntent.putExtra("APP_C_KEY", configJson);
        startActivity(appIntent);
    }

    @Override
    public void onInterstitialClosed(Publicidad publicidad) {
        super.onInterstitialClosed(publicidad);

        this.loadSecondaryAd(publicidad);
        // The preview opens here, not in the click handler, when an ad was shown, so the user only
        // reaches it after dismissing the ad.
        this.openPreview();
    }

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        // The MissingSuperCall suppression covers this method not calling super.onCreate itself.
        // initActivity receives the saved state and layout instead, and the 2 is passed on as
        // given.
        super.initActivity(savedInstanceState, R.layout.activity_finding, 2);

        this.webView = findViewById(R.id.webview);
        this.webView.loadUrl("file:///android_asset/finding.html");

        this.nextButton = findViewById(R.id.buttonNext);
        this.nextButton.setTypeface(this.appFont);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an ad ready, opening the preview waits for onInterstitialClosed; otherwise
                // it happens straight away.
                if (FindingActivity.this.hasLoadedSecondaryAd()) {
                    FindingActivity.this.displayLoadedSecondaryAd();
                } else {
                    openPreview();
                }

            }
        });

        // A failure to schedule the delayed ad is only logged, so the page and button still work
        // without it.
        try {
            startDelayedAdShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The drawer closes for every item, including ids not matched below, and returning true marks
     * the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();

        if (itemID == R.id.nav_gallery_map) {
            Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
            appIntent.putExtra("APP_C_KEY", configJson);
            startActivity(appIntent);
        } else if (itemID == R.id.nav_gallery_skins) {
            Intent appIntent = new Intent(getApplicationContext(), SkinsActivity.class);
            appIntent.putExtra("APP_C_KEY", configJson);
            startActivity(appIntent);
        } else if (itemID == R.id.nav_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The package name is appended directly after the share_text string, with no separator
            // added.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getPackageName());
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } else if (itemID == R.id.nav_policy) {
            Intent myIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
            myIntent.putExtra("APP_C_KEY", configJson);
            startActivity(myIntent);
        } else if (itemID == R.id.nav_rate_me) {
            showRateDialog();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
