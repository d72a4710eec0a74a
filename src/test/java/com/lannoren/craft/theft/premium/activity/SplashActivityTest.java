package com.lannoren.craft.theft.premium.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestSupport {

    private Intent launchUntilStarted() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> peekStarted() != null);
        return nextStarted();
    }

    @Test
    public void configWithoutAdsOpensMainWithRawJson() throws Exception {
        String json = "{\"crossAppPackage\":\"\",\"downloadSizeKb\":7}";
        server.putPage("/config.html", "<html><body>config #WOLF#" + json + "</body></html>");
        Intent main = launchUntilStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(json, main.getStringExtra("APP_C_KEY"));
    }
}
