package com.lannoren.craft.theft.premium.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does (not part of the test suite; README: mvn -q test -Dtest=Launch):
 * the launcher activity with the stand-in server's config page, then Next through each screen and
 * the map's download, printing each screen that the app opens and each message it shows.
 */
public class Launch extends AppTestSupport {

    private Activity open(Intent intent) throws Exception {
        // The next screen is built from the class named in the started intent.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        return screen;
    }

    @Test
    public void run() throws Exception {
        Activity screen = open(new Intent(Intent.ACTION_MAIN).setClassName("com.lannoren.craft.theft.premium", SplashActivity.class.getName()));
        // The screens after the splash are main, finding, preview and installing. Next is tapped
        // on the first three only.
        for (int step = 0; step < 4; step++) {
            waitFor(() -> peekStarted() != null);
            screen = open(nextStarted());
            if (step < 3) {
                screen.findViewById(com.lannoren.craft.theft.premium.R.id.buttonNext).performClick();
            }
        }
        screen.findViewById(com.lannoren.craft.theft.premium.R.id.buttonDownload).performClick();
        // The download ends with a toast, either installed or an error.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Asked of the server: " + server.requests);
    }
}
