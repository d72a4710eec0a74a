/*
 * Follows the screens from the gallery to the installing screen and checks the map install. It
 * covers the config passed along, unpacking into the worlds folder, refused entries and cut
 * archives, the game launch after a download, and the storage permission flow. Archives come from
 * the local server. Each test waits for the install's toast, since the result arrives only after
 * background work.
 */
package com.lannoren.craft.theft.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.karumi.dexter.Dexter;
import com.lannoren.craft.theft.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InstallerTest extends AppTestSupport {
    /**
     * A single interstitial, id 5, listed in the only order row; with it FindingActivity reports a
     * loaded secondary ad.
     */
    private static final String INTERSTITIAL = "\"interstitialAds\":[{\"id\":5,\"type\":\"ADMOB\"}],\"interstitialOrders\":[[5]]";

    /** Dexter keeps its one ongoing request in a static; each test starts with none. */
    @Before
    public void resetDexter() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    private InstallingActivity installing(String url) {
        // downloadSizeKb 3 sets the number on the button, and server.address points the URL at the
        // local server.
        String json = "{\"downloadUrl\":\"" + server.address + url + "\",\"downloadSizeKb\":3," + INTERSTITIAL + "}";
        InstallingActivity screen = Robolectric.buildActivity(InstallingActivity.class, withConfig(InstallingActivity.class, json)).setup().get();
        // Idling lets the screen's startup work run, and any screens it starts, such as the
        // permission activity, are drained so tests see only screens their own taps start.
        shadowOf(Looper.getMainLooper()).idle();
        while (peekStarted() != null) {
            nextStarted();
        }
        return screen;
    }

    private static String tapAndWaitForToast(View button) throws InterruptedException {
        // The count is taken before the click, so a toast left by an earlier tap is not taken for
        // this one.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static File worlds() {
        // The folder the installer unpacks worlds into, under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
    }

    @Test
    public void nextStepsCarryTheConfigToTheInstallingScreen() {
        String json = "{" + INTERSTITIAL + "}";
        // Next on Main starts Finding with the config in APP_C_KEY.
        Robolectric.buildActivity(MainActivity.class, withConfig(MainActivity.class, json)).setup().get().findViewById(R.id.buttonNext).performClick();
        Intent finding = nextStarted();
        assertEquals(FindingActivity.class.getName(), finding.getComponent().getClassName());
        FindingActivity findingScreen = Robolectric.buildActivity(FindingActivity.class, finding).setup().get();
        // The config's one interstitial has loaded by the time setup returns.
        assertTrue(findingScreen.hasLoadedSecondaryAd());
        findingScreen.findViewById(R.id.buttonNext).performClick();
        Intent preview = nextStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Next on Finding starts Preview and no other screen alongside it.
        assertNull(peekStarted());
        Robolectric.buildActivity(PreviewActivity.class, preview).setup().get().findViewById(R.id.buttonNext).performClick();
        Intent next = nextStarted();
        assertEquals(InstallingActivity.class.getName(), next.getComponent().getClassName());
        // The config string reaches the installing screen unchanged after three hops.
        assertEquals(json, next.getStringExtra("APP_C_KEY"));

        // With an empty config, and so no interstitial, Next still moves on to Preview.
        FindingActivity withoutAd = Robolectric.buildActivity(FindingActivity.class, withConfig(FindingActivity.class, "{}")).setup().get();
        withoutAd.findViewById(R.id.buttonNext).performClick();
        assertEquals(PreviewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void downloadUnpacksTheMapIntoTheWorldsFolder() throws Exception {
        InstallingActivity screen = installing("/map.zip");
        Button download = screen.findViewById(R.id.buttonDownload);
        assertEquals("Download (3 KB)", download.getText().toString());
        // The success toast comes after unpacking: levelname.txt holds the world's name, and
        // db/CURRENT shows that the nested db folder came through.
        assertEquals(screen.getString(R.string.mod_installed), tapAndWaitForToast(download));
        assertEquals("Craft Theft", new String(java.nio.file.Files.readAllBytes(new File(worlds(), "CraftTheft/levelname.txt").toPath())));
        assertTrue(new File(worlds(), "CraftTheft/db/CURRENT").isFile());
        // No archive is left in the storage root once the install is done.
        assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".zip")).length);
        // After an install the download button is relabelled to launch the game, and the skins
        // button appears.
        assertEquals(screen.getString(R.string.launch_mcpe), download.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonInstallSkins).getVisibility());
        // After idling, the rate prompt fragment is present.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("plain-dialog"));
    }

    @Test
    public void entryOutsideTheWorldsFolderIsSkippedAndACutArchiveFails() throws Exception {
        // Seed 1 gives the same 4096 bytes on each run, and random bytes barely compress, so the
        // stored entry stays over 4096 bytes.
        byte[] level = new byte[4096];
        new Random(1).nextBytes(level);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A path beginning with ../ would resolve outside the worlds folder.
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("Map/level.dat"));
            zip.write(level);
        }
        server.put("/evil.zip", bytes.toByteArray());
        InstallingActivity screen = installing("/evil.zip");
        // The install still reports success: the climbing entry is skipped rather than written
        // beside the worlds folder, while the ordinary entry lands.
        assertEquals(screen.getString(R.string.mod_installed), tapAndWaitForToast(screen.findViewById(R.id.buttonDownload)));
        assertFalse(new File(worlds().getParentFile(), "evil.txt").exists());
        assertTrue(new File(worlds(), "Map/level.dat").isFile());

        // The first 1000 bytes end inside level.dat's data, which runs past 4096 bytes, so reading
        // the archive fails and the error toast shows.
        server.put("/cut.zip", Arrays.copyOf(bytes.toByteArray(), 1000));
        screen = installing("/cut.zip");
        assertEquals(screen.getString(R.string.download_error), tapAndWaitForToast(screen.findViewById(R.id.buttonDownload)));
    }

    @Test
    public void failedDownloadThenLaunchStartsTheGameWhenInstalled() throws Exception {
        InstallingActivity screen = installing("/missing.zip");
        Button button = screen.findViewById(R.id.buttonDownload);
        // The server has no /missing.zip, so the download fails with the error toast.
        assertEquals(screen.getString(R.string.download_error), tapAndWaitForToast(button));
        // After the failure, a second tap tries to launch the game, and with no launcher activity
        // for its package the not-found toast shows.
        assertEquals(screen.getString(R.string.mcpe_not_found), tapAndWaitForToast(button));

        // A launcher activity registered for the game's package with the shadow package manager
        // lets the launch lookup resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mojang.minecraftpe");
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.mojang.minecraftpe";
        game.activityInfo.name = "com.mojang.minecraftpe.MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, game);
        // Screens started so far are drained, so the next intent read is the launch.
        while (peekStarted() != null) {
            nextStarted();
        }
        button.performClick();
        // Once the game's launcher resolves, the tap starts an activity in that package.
        assertEquals("com.mojang.minecraftpe", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void permissionResultReplaysThePendingDownload() throws Exception {
        // Only downloadUrl is set, so the label size is 0 and no interstitial is configured.
        InstallingActivity screen = Robolectric.buildActivity(InstallingActivity.class, withConfig(InstallingActivity.class, "{\"downloadUrl\":\"" + server.address + "/map.zip\"}")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Startup asks for the storage permission through Dexter, which starts its own activity.
        assertEquals("com.karumi.dexter.DexterActivity", nextStarted().getComponent().getClassName());
        // The skins button works while the permission request is still open.
        screen.findViewById(R.id.buttonInstallSkins).performClick();
        assertEquals(SkinsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // -1 is PERMISSION_DENIED, and the screen answers with the no-permissions toast.
        screen.onRequestPermissionsResult(219, new String[0], new int[] {-1});
        assertEquals(screen.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the next two waits count from zero.
        ShadowToast.reset();
        screen.findViewById(R.id.buttonDownload).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // 0 is PERMISSION_GRANTED; the grant replays the pending download, so the server sees
        // /map.zip twice, once for the tap and once for the replay.
        screen.onRequestPermissionsResult(219, new String[0], new int[] {0});
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(2, server.requests.stream().filter("/map.zip"::equals).count());

        // An empty grant array counts as refused: the toast shows and the screen finishes.
        screen.onRequestPermissionsResult(219, new String[0], new int[0]);
        assertEquals(screen.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
