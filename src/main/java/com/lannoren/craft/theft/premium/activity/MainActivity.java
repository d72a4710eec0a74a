package com.lannoren.craft.theft.premium.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lannoren.craft.theft.premium.R;

/**
 * Map gallery, the first screen after the splash: a local page and a Next button to the finding
 * screen.
 */
public class MainActivity extends BaseAdActivity {

    /**
     * The screen's setup is done by initActivity rather than a call to super, hence the suppressed
     * lint check.
     */
    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        // The 1 is this screen's order. In AdScreensTest it picks banner row [9,3,2,1], so
        // FACEBOOK ad 2 is shown.
        super.initActivity(savedInstanceState, R.layout.activity_finding, 1);
        showPage(this, "main.html", FindingActivity.class);
    }

    /**
     * Loads the asset page into the webview and points Next at the given screen, carrying the
     * configuration on; a null screen hides Next. The banner is shown after the usual wait.
     */
    static void showPage(final BaseAdActivity activity, String page, final Class<?> next) {
        // The banner wait is started first, so it is counted from screen creation and not from
        // page load.
        activity.startDelayedAdShow();
        ((WebView) activity.findViewById(R.id.webview)).loadUrl("file:///android_asset/" + page);
        Button nextButton = activity.findViewById(R.id.buttonNext);
        nextButton.setTypeface(activity.appFont);
        // Screens with no next step pass null. GONE also frees the button's space in the layout.
        if (next == null) {
            nextButton.setVisibility(View.GONE);
            return;
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appIntent = new Intent(activity.getApplicationContext(), next);
                // The JSON is passed on exactly as received. Each screen parses it again from
                // APP_C_KEY.
                appIntent.putExtra("APP_C_KEY", activity.configJson);
                activity.startActivity(appIntent);
            }
        });
    }
}
