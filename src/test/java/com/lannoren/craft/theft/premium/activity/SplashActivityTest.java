/*
 * Tests the launcher screen. It fetches the config page from the local server, takes the JSON
 * after the #WOLF# marker and passes that raw string on to Main. Before Main it may show a splash
 * ad, the first loaded one after a wait, or a cross-app panel that links to the store. Tests feed
 * ad callbacks by calling onAdFailed directly and read the ads list through ReflectionHelpers.
 * Several tests end with waitFor on a started screen, so the splash's delayed step finishes inside
 * the test that began it.
 */
package com.lannoren.craft.theft.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.EstadoPublicidad;
import com.lannoren.craft.theft.premium.entity.Publicidad;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class SplashActivityTest extends AppTestSupport {
    /**
     * The cross-app fields: a package that is not installed unless a test installs it, and an
     * image path that the splash fetches from the local server.
     */
    private static final String CROSS = "\"crossAppPackage\":\"com.example.other\",\"crossAppImage\":\"{server}/cross.png\"";

    private ActivityController<SplashActivity> launch(String json) {
        // The splash fetches /config.html, and its JSON follows the #WOLF# marker in the page
        // body.
        server.putPage("/config.html", "<html><body>config #WOLF#" + json + "</body></html>");
        // The controller is returned so tests can later drive pause and resume.
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private Intent launchUntilStarted(String json) throws InterruptedException {
        launch(json);
        // Waits for the first started screen and removes it from the queue.
        waitFor(() -> peekStarted() != null);
        return nextStarted();
    }

    /** Waits until the config page is loaded and onConfigLoaded has run. */
    private static List<Publicidad> loadedAds(SplashActivity splash) throws InterruptedException {
        waitFor(() -> ReflectionHelpers.getField(splash, "ads") != null);
        return ReflectionHelpers.getField(splash, "ads");
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is set.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    @Test
    public void configWithoutAdsOpensMainWithRawJson() throws Exception {
        // The extra holds the page's JSON text exactly as written, not a re-serialized config.
        String json = "{\"crossAppPackage\":\"\",\"downloadSizeKb\":7}";
        Intent main = launchUntilStarted(json);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(json, main.getStringExtra("APP_C_KEY"));
    }

    @Test
    public void pageThatFailsOrHasNoMarkerStillOpensMain() throws Exception {
        server.putPage("/config.html", "<html><body>no marker</body></html>");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> peekStarted() != null);
        // Without the marker, the extra is the empty string.
        assertEquals("", nextStarted().getStringExtra("APP_C_KEY"));
        // The property points the splash at a path the server does not serve, so the fetch fails,
        // and Main still opens.
        System.setProperty("houseads.config.url", server.address + "/missing.html");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> peekStarted() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstLoadedAdInListOrderIsShownAfterTheWaitAndItsClosingOpensMain() throws Exception {
        // Ad 1 has type OTHER, which the assertions show never loads, while the other two load.
        String json = "{\"ads\":[{\"id\":1,\"type\":\"OTHER\"},{\"id\":2,\"type\":\"FACEBOOK\"},{\"id\":3,\"type\":\"ADMOB\"}],\"adLevels\":[[1,3,2]]}";
        SplashActivity splash = launch(json).get();
        List<Publicidad> ads = loadedAds(splash);
        assertEquals(EstadoPublicidad.INIT, ads.get(0).getState());
        assertEquals(EstadoPublicidad.LOADED, ads.get(1).getState());
        assertEquals(EstadoPublicidad.LOADED, ads.get(2).getState());
        // Loaded ads are not shown at once.
        assertNull(peekStarted());
        long loaded = System.currentTimeMillis();
        waitFor(() -> peekStarted() != null);
        // More than 3000 ms passes before a screen starts, so the show waits for the delay, not
        // for the first load.
        assertTrue(System.currentTimeMillis() - loaded > 3000);
        // Only the first loaded ad in list order, index 1, is shown and closed; index 2 stays
        // LOADED, and that close is what starts Main.
        assertEquals(EstadoPublicidad.CLOSED, ads.get(1).getState());
        assertEquals(EstadoPublicidad.LOADED, ads.get(2).getState());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(json, main.getStringExtra("APP_C_KEY"));
    }

    @Test
    public void failureOfTheOnlyAdOpensMain() throws Exception {
        SplashActivity splash = launch("{\"ads\":[{\"id\":4,\"type\":\"APPNEXT\"}],\"adLevels\":[[4]]}").get();
        Publicidad ad = loadedAds(splash).get(0);
        assertNull(peekStarted());
        // Failing the only ad opens Main at once, before the wait ends.
        splash.onAdFailed(ad);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The 3500 ms wait that the load started still ends here, not in a later test.
        waitFor(() -> peekStarted() != null);
    }

    @Test
    public void unknownIdsAreSkippedAndFailureOfEveryAdOpensMain() throws Exception {
        SplashActivity splash = launch("{\"ads\":[{\"id\":1,\"type\":\"ADMOB\"},{\"id\":2,\"type\":\"FACEBOOK\"}],\"adLevels\":[[9,1,2]]}").get();
        List<Publicidad> ads = loadedAds(splash);
        // Id 9 has no ad in the list, so only two entries remain.
        assertEquals(2, ads.size());
        assertEquals(EstadoPublicidad.LOADED, ads.get(0).getState());
        // A failure with another ad still loaded doesn't end the splash.
        splash.onAdFailed(ads.get(0));
        assertNull(peekStarted());
        // Failure of the last ad opens Main.
        splash.onAdFailed(ads.get(1));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor(() -> peekStarted() != null);
    }

    @Test
    public void offlineShowsDialogAndRetryLoadsOnceOnline() throws Exception {
        setOnline(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no network the splash shows a dialog with the no-connection message and makes Retry
        // visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.noInternetConnection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        View retry = splash.findViewById(R.id.buttonRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry while still offline shows a fresh dialog and keeps Retry visible.
        retry.performClick();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, retry.getVisibility());
        setOnline(true);
        // Once online, Retry hides itself and fetches the config page, which leads to a started
        // screen.
        retry.performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        waitFor(() -> peekStarted() != null);
        assertTrue(server.requests.contains("/config.html"));
    }

    @Test
    public void crossAppPanelOpensStoreAndReturnOpensMain() throws Exception {
        ActivityController<SplashActivity> controller = launch("{" + CROSS + "}");
        SplashActivity splash = controller.get();
        loadedAds(splash);
        // A package that is not installed gets the panel, and the panel holds back Main.
        View panel = splash.findViewById(R.id.layoutCrossApp);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(peekStarted());
        // The panel loads its image from the server.
        waitFor(() -> server.requests.contains("/cross.png"));
        splash.findViewById(R.id.buttonOpenCross).performClick();
        // Open goes to the store page of the cross-app package.
        assertEquals("market://details?id=com.example.other", nextStarted().getData().toString());
        // Pausing and resuming, as on coming back from the store, starts Main.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The static flag that opening the store set is cleared before the relaunch.
        ReflectionHelpers.setStaticField(SplashActivity.class, "openedStore", false);
        SplashActivity later = launch("{" + CROSS + "}").get();
        loadedAds(later);
        // Even with openedStore cleared, the second launch keeps the panel GONE, so hiding it does
        // not depend on that flag.
        assertEquals(View.GONE, later.findViewById(R.id.layoutCrossApp).getVisibility());
    }

    @Test
    public void closingThePanelShowsALoadedAdElseOpensMain() throws Exception {
        SplashActivity splash = launch("{" + CROSS + ",\"ads\":[{\"id\":1,\"type\":\"STARTAPP\"}],\"adLevels\":[[1]]}").get();
        Publicidad ad = loadedAds(splash).get(0);
        // The first close shows the loaded ad, which reaches CLOSED without starting Main.
        splash.findViewById(R.id.buttonCloseCross).performClick();
        assertEquals(EstadoPublicidad.CLOSED, ad.getState());
        assertNull(peekStarted());
        // The second close, with no loaded ad left, starts Main.
        splash.findViewById(R.id.buttonCloseCross).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor(() -> peekStarted() != null);
    }

    @Test
    public void installedPackageGetsNoPanelAndClosingTheAdOpensMain() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // With the cross-app package installed, the panel is skipped, and showing and closing the
        // ad lead to Main.
        Intent main = launchUntilStarted("{" + CROSS + ",\"ads\":[{\"id\":1,\"type\":\"ADMOB\"}],\"adLevels\":[[1]]}");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
