/*
 * Base for the app's Robolectric tests. It gives each test a fresh local server, clears
 * SplashActivity's static openedStore flag, and supplies helpers that poll the main looper, read
 * started screens and build config intents.
 */
package com.lannoren.craft.theft.premium.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Starts the loopback stand-in server for each test, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // openedStore is static and outlives an activity, so a value left by one test would change
        // the splash in the next.
        ReflectionHelpers.setStaticField(SplashActivity.class, "openedStore", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs posted work, the sleep lets background threads move on between polls,
            // and the 15 s cap turns a hang into a failure.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Unlike peekStarted, this removes the intent it returns, so each call yields the next screen
     * that was started.
     */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    protected static Intent withConfig(Class<?> screen, String json) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("APP_C_KEY", json);
    }
}
