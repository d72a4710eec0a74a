/*
 * Drives the ad-bearing screens under Robolectric with one shared configuration. It checks which
 * banner each screen shows, how the navigation drawer opens, navigates and gives way to Back, and
 * how the rate prompt behaves. Each screen is built from an intent carrying the JSON under
 * APP_C_KEY and is brought to resumed by setup. Ad state is read from the screens' private lists
 * through ReflectionHelpers. Posted work runs only when the main looper is idled, so each check
 * that follows a delay idles or polls first.
 */
package com.lannoren.craft.theft.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.EstadoPublicidad;
import com.lannoren.craft.theft.premium.entity.Publicidad;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AdScreensTest extends AppTestSupport {
    /** Id 9 in the orders has no ad, and is skipped. */
    private static final String ADS = "{\"bannerAds\":[{\"id\":1,\"type\":\"ADMOB\"},{\"id\":2,\"type\":\"FACEBOOK\"},{\"id\":3,\"type\":\"OTHER\"}],"
            + "\"bannerOrders\":[[1],[9,3,2,1]],\"interstitialAds\":[{\"id\":5,\"type\":\"STARTAPP\"}],\"interstitialOrders\":[[9,5]]}";

    /**
     * setup runs create, start and resume, so by return the screen's onCreate has run and its ads
     * have loaded or stayed INIT.
     */
    private static <T extends BaseAdActivity> T open(Class<T> screen, String json) {
        return Robolectric.buildActivity(screen, withConfig(screen, json)).setup().get();
    }

    /** Runs the drawer's slide to its end. */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms give about 960 ms of looper time; calling computeScroll each frame
        // steps the drawer's slide, so isDrawerOpen reports where it ends.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Fails unless the ad container holds exactly one child, which it reads as a TextView; no
     * banner or two banners both fail here.
     */
    private static String bannerText(BaseAdActivity screen) {
        ViewGroup ad = screen.findViewById(R.id.ad);
        assertEquals(1, ad.getChildCount());
        return ((TextView) ad.getChildAt(0)).getText().toString();
    }

    @Test
    public void adsFollowTheScreenOrderAndTheFirstLoadedBannerShowsAfterTheWait() throws Exception {
        MainActivity main = open(MainActivity.class, ADS);
        FindingActivity finding = open(FindingActivity.class, ADS);
        // The main screen's order row is [9,3,2,1]; with 9 dropped its list is ads 3, 2, 1, so
        // index 0 is ad 3 of type OTHER, which stays INIT, and index 1 is ad 2, which loads.
        List<Publicidad> banners = ReflectionHelpers.getField(main, "primaryAds");
        assertEquals(EstadoPublicidad.INIT, banners.get(0).getEstado());
        assertEquals(EstadoPublicidad.LOADED, banners.get(1).getEstado());
        // The banner is still empty because a loaded banner is placed only after the delayed show
        // that showPage starts.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad)).getChildCount());
        // Main's wait began before Finding's, so once Finding's banner is in, Main's has been
        // placed too.
        waitFor(() -> ((ViewGroup) finding.findViewById(R.id.ad)).getChildCount() > 0);
        // Main shows ad 2, the first loaded entry of its list, passing over ad 3, which never
        // loaded; Finding's order puts ad 1 in its banner.
        assertEquals("FACEBOOK ad 2", bannerText(main));
        assertEquals("ADMOB ad 1", bannerText(finding));

        List<Publicidad> interstitials = ReflectionHelpers.getField(main, "secondaryAds");
        Publicidad interstitial = interstitials.get(0);
        // After the shown callback the interstitial reads LOADED rather than SHOWED, so a later
        // check for a loaded interstitial still finds it.
        main.onInterstitialShowed(interstitial);
        assertEquals(EstadoPublicidad.LOADED, interstitial.getEstado());
    }

    @Test
    public void screenOpensWithTheEmptyConfigWhenItHasNone() {
        // An empty APP_C_KEY string still yields a config, and its download size of 0 fills the
        // label.
        InstallingActivity withoutConfig = open(InstallingActivity.class, "");
        assertEquals("Download (0 KB)", ((Button) withoutConfig.findViewById(R.id.buttonDownload)).getText().toString());
        // With no APP_C_KEY extra at all, config is still not null.
        assertNotNull(Robolectric.buildActivity(InstallingActivity.class).setup().get().config);
    }

    @Test
    public void drawerOpensFromTheToolbarAndItsItemsNavigate() {
        FindingActivity finding = open(FindingActivity.class, ADS);
        DrawerLayout drawer = finding.findViewById(R.id.drawer_layout);
        Toolbar toolbar = finding.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's ImageButton child; clicking each ImageButton found
        // opens the drawer without relying on the child's index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Opening animates, so the slide is run to its end before the check.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView nav = finding.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item as a tap would; from Finding, the gallery item
        // starts Main with the same config string.
        nav.getMenu().performIdentifierAction(R.id.nav_gallery_map, 0);
        Intent gallery = nextStarted();
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(ADS, gallery.getStringExtra("APP_C_KEY"));
        // Choosing an item also closes the drawer once its slide has run.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        nav.getMenu().performIdentifierAction(R.id.nav_gallery_skins, 0);
        assertEquals(SkinsActivity.class.getName(), nextStarted().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_policy, 0);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        MainActivity main = open(MainActivity.class, ADS);
        nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_gallery_map, 0);
        // Started from Main, the same gallery item adds APP_MODE set to MODE_FILMS to its intent.
        assertEquals("MODE_FILMS", nextStarted().getStringExtra("APP_MODE"));
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the share_text string followed directly by the package name.
        assertEquals(main.getString(R.string.share_text) + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        nav.getMenu().performIdentifierAction(R.id.nav_rate_me, 0);
        // The rate prompt is added as a fragment tagged plain-dialog, and the transaction commits
        // only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("plain-dialog"));
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity main = open(MainActivity.class, ADS);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer at once, with no animation to settle.
        drawer.openDrawer(GravityCompat.START, false);
        // The first Back only closes the drawer, with an animation, so settle runs before the
        // check, and the screen must not finish.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, Back leaves the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Opens the prompt, sets every RatingBar in its layout to the given stars, then clicks the
     * layout's last child, the control that sends the rating.
     */
    private static void rate(BaseAdActivity screen, float stars) {
        screen.showRateDialog();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) screen.getFragmentManager().findFragmentByTag("plain-dialog");
        // The dialog's content view holds a single layout as child 0; the rating bar and the
        // button are that layout's children.
        ViewGroup layout = (ViewGroup) ((ViewGroup) prompt.getDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof RatingBar) {
                ((RatingBar) layout.getChildAt(i)).setRating(stars);
            }
        }
        // Idling lets the click's result run before the caller checks it.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void highRatingGoesToTheStoreAndStopsThePrompt() {
        MainActivity main = open(MainActivity.class, ADS);
        SharedPreferences preferences = main.getSharedPreferences(main.getString(R.string.app_name), 0);
        // Two stars starts no screen and leaves app_rate true.
        rate(main, 2);
        assertNull(peekStarted());
        // Reading app_rate with a default of true makes an absent key count as still asking.
        assertTrue(preferences.getBoolean("app_rate", true));
        // Five stars opens the store page for this package and stores app_rate as false.
        rate(main, 5);
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted().getData().toString());
        assertFalse(preferences.getBoolean("app_rate", true));
        // With app_rate false, showRateDialog adds no fragment at all.
        main.showRateDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("plain-dialog"));
    }

    @Test
    public void belowApi23TheAlertDialogAsks() {
        MainActivity main = open(MainActivity.class, ADS);
        SharedPreferences preferences = main.getSharedPreferences(main.getString(R.string.app_name), 0);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 22 sends showRateDialog down its path below API 23, which asks
        // through an AlertDialog instead of the fragment.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            main.showRateDialog();
            // Declining keeps app_rate true, so the prompt will ask again.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(preferences.getBoolean("app_rate", true));
            main.showRateDialog();
            // Accepting stores app_rate as false and opens the store page.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // SDK_INT is a static that later tests in the same runtime read, so it is restored in
            // finally even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(preferences.getBoolean("app_rate", true));
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted().getData().toString());
    }
}
