/*
 * Runs a splash screen that fetches a remote ad configuration, may show a cross-app promotion
 * panel, loads the configured ads, and then forwards to MainActivity. onCreate decodes the
 * configuration URL and starts ConfigLoadTask when the device is online. That task fills config
 * and configRaw, may reveal the cross-app panel, and then calls onConfigLoaded, which builds the
 * level-0 ad list and starts a network-specific loader for each entry. Loader callbacks record
 * each ad's state in the shared list. The first loaded ad schedules DelayTask, which later shows
 * the first LOADED ad; closing an ad, or every ad failing, moves on to MainActivity.
 */
package com.lannoren.craft.theft.premium.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.ConfigurationApp;
import com.lannoren.craft.theft.premium.entity.EstadoPublicidad;
import com.lannoren.craft.theft.premium.entity.Publicidad;

import houseads.mediation.sdk.core.common.listener.AdListener;
import houseads.mediation.sdk.core.common.listener.ConfigListener;
import houseads.mediation.sdk.core.common.network.AdNetwork;
import houseads.mediation.sdk.core.common.network.AdmobAd;
import houseads.mediation.sdk.core.common.network.AppnextAd;
import houseads.mediation.sdk.core.common.network.BaseAd;
import houseads.mediation.sdk.core.common.network.FacebookAd;
import houseads.mediation.sdk.core.common.network.StartAppAd;
import houseads.mediation.sdk.core.common.util.AppUtils;
import houseads.mediation.sdk.core.common.util.KeyDecoder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SplashActivity extends AppCompatActivity implements AdListener, ConfigListener {
    /**
     * Both listener fields are set to this activity in onCreate.
     */
    public AdListener adListener;
    public ConfigListener loadListener;
    /**
     * Static, so it stays true for the life of the process rather than one instance. The cross-app
     * button sets it when opening the store, and onResume checks it so returning from the store
     * continues to MainActivity.
     */
    private static boolean openedStore = false;
    private ConfigurationApp config;
    /**
     * showLoadedAd shows an ad through the loader stored here for its network, which is the one
     * most recently created by showAd.
     */
    private BaseAd admobAd;
    private BaseAd startAppAd;
    private BaseAd facebookAd;
    private BaseAd appnextAd;
    private Map<Integer, Publicidad> adsById;
    /**
     * Ordered ads for the chosen level; the order decides which loaded ad showLoadedAd picks
     * first.
     */
    private List<Publicidad> ads;
    /**
     * Raw JSON text taken from after the marker and passed to MainActivity as APP_C_KEY; it stays
     * empty if the configuration never loaded.
     */
    private String configRaw = "";
    /**
     * Set in ConfigLoadTask.onPostExecute once the cross-app panel is visible; while true, closing
     * an ad or having no ads does not leave the splash.
     */
    private boolean crossAppShown = false;
    /**
     * Ensures that only the first onAdLoaded schedules DelayTask.
     */
    private boolean delayPending = true;

    /**
     * Rebuilds both collections from config, where getAdLevels holds one id array per level. For
     * example, with 2 levels and level 5, 5 >= 2 selects level 0. Any exception, such as a null
     * config, is swallowed and leaves ads as the empty list. If the catalogue holds duplicate ids,
     * the later entry wins in the map.
     */
    private void loadAds(int level){
        this.adsById = new HashMap<>();
        this.ads = new ArrayList<>();
        try {
            for (Publicidad ad : config.getAds()) {
                adsById.put(ad.getId(), ad);
            }
            // Unknown levels fall back to the first ad list
            int[] adsIds = config.getAdLevels()[level >= config.getAdLevels().length ? 0 : level];
            for (int idAd : adsIds) {
                // An id that is missing from the ad catalogue is skipped.
                if (adsById.containsKey(idAd)) {
                    ads.add(adsById.get(idAd));
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * indexOf relies on Publicidad.equals to find the stored element. If nothing matches, the
     * index is -1 and set throws IndexOutOfBoundsException.
     */
    private void updateAd(Publicidad ad){
        int index = ads.indexOf(ad);
        ads.set(index, ad);
    }

    /**
     * Passes the raw configuration text under APP_C_KEY, then finishes so Back from MainActivity
     * does not return to the splash.
     */
    private void openMainActivity() {
        Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
        intentMain.putExtra("APP_C_KEY", configRaw);
        startActivity(intentMain);
        this.finish();
    }

    @Override
    public void onConfigLoaded() {
        try {
            // This also runs when the configuration failed to load; loadAds then leaves ads empty.
            loadAds(0);
            if (ads.size() > 0) {
                for (Publicidad ad : ads) {
                    // Every listed ad starts loading at once; showing happens later through
                    // DelayTask or the cross-app close button.
                    showAd(ad);
                }
            }else if(!this.crossAppShown){
                // With the cross-app panel showing, its buttons become the only way off the
                // splash.
                openMainActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosed(Publicidad ad) {
        ad.setState(EstadoPublicidad.CLOSED);
        updateAd(ad);
        // While the cross-app panel is showing, closing an ad keeps the splash open, and the user
        // leaves through the cross-app buttons instead.
        if(!this.crossAppShown) {
            openMainActivity();
        }
    }

    @Override
    public void onAdFailed(Publicidad ad) {
        ad.setState(EstadoPublicidad.FAILED);
        updateAd(ad);
        // The splash is left once every ad in the list has failed. Until then, the others may
        // still load and be shown by the delay task.
        boolean allFailed = true;
        for (Publicidad each : ads) {
            // For example, states [FAILED, LOADED] give false, so the splash waits for the loaded
            // ad.
            allFailed &= each.getState().equals(EstadoPublicidad.FAILED);
        }
        if(allFailed) {
            openMainActivity();
        }
    }

    @Override
    public void onAdCompleted(Publicidad ad) {

    }

    @Override
    public void onAdInitialized(Publicidad ad) {
        ad.setState(EstadoPublicidad.INIT);
        updateAd(ad);
    }

    @Override
    public void onAdExpired(Publicidad ad) {

    }

    @Override
    public void onAdLoaded(Publicidad ad) {
        ad.setState(EstadoPublicidad.LOADED);
        updateAd(ad);
        // The delay is measured from the first successful load only; later loads do not restart
        // it.
        if(delayPending) {
            delayPending = false;
            new DelayTask().execute(3500);
        }
    }

    @Override
    public void onAdShown(Publicidad ad) {
        ad.setState(EstadoPublicidad.SHOWED);
        updateAd(ad);
    }

    @Override
    public void onAdOpened(Publicidad ad) {
        ad.setState(EstadoPublicidad.OPENED);
        updateAd(ad);
    }

    @Override
    public void onAdClicked(Publicidad ad) {

    }

    @Override
    public void onAdImpression(Publicidad ad) {

    }

    @Override
    public void onAdLeftApplication(Publicidad ad) {

    }

    @Override
    public void onAdRewarded(Publicidad ad) {

    }

    /**
     * A type string that matches no AdNetwork constant maps to DUMMY. DUMMY matches no case, so no
     * loader is created and no callbacks ever arrive for that ad.
     */
    protected void showAd(Publicidad ad){
        AdNetwork adType;
        try {
            adType = AdNetwork.valueOf(ad.getType());
        } catch (IllegalArgumentException exception) {
            adType = AdNetwork.DUMMY;
        }
        switch (adType){
            case ADMOB:
                admobAd = new AdmobAd();
                admobAd.listener = this;
                admobAd.load(this, ad);
                break;
            case STARTAPP:
                startAppAd = new StartAppAd();
                startAppAd.listener = this;
                startAppAd.load(this, ad);
                break;
            case FACEBOOK:
                facebookAd = new FacebookAd();
                facebookAd.listener = this;
                facebookAd.load(this, ad);
                break;
            case APPNEXT:
                appnextAd = new AppnextAd();
                appnextAd.listener = this;
                appnextAd.load(this, ad);
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before content is set, so it comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross);
        adListener = this;
        loadListener = this;
        try {
            // A failure while initializing the Mobile Ads SDK is only logged, and the splash
            // continues.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {@Override public void onInitializationComplete(InitializationStatus status) {}});
        }catch (Exception e){e.printStackTrace();};
        try{
            // The configuration URL is decoded from two string resources.
            String url = new KeyDecoder(getString(R.string.app_key)).decode(getString(R.string.house_ads));
            // When offline or restricted, the user gets a dialog and a retry button; retry repeats
            // the same check before loading.
            if (AppUtils.isOnline(this) && !AppUtils.isRestricted()) {
                ConfigLoadTask configLoadTask = new ConfigLoadTask();
                configLoadTask.listener = this;
                configLoadTask.execute(url);
            } else {
                showNoInternetDialog();
                final Button retryButton = findViewById(R.id.buttonRetry);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppUtils.isOnline(SplashActivity.this) && !AppUtils.isRestricted()) {
                            retryButton.setVisibility(View.INVISIBLE);
                            ConfigLoadTask configLoadTask = new ConfigLoadTask();
                            configLoadTask.listener = SplashActivity.this;
                            configLoadTask.execute(url);
                        }else{
                            showNoInternetDialog();
                        }
                    }
                });
            }
        }catch (Exception e) {
            // Any exception during decoding or setup skips the ads and goes straight to
            // MainActivity.
            openMainActivity();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Reached when the user comes back after the cross-app button opened the store.
        if(openedStore){
            openMainActivity();
        }
    }

    public void showNoInternetDialog(){
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setTitle(getString(R.string.dialog_internet_mandatory_title));
        mDialogBuilder.setMessage(getString(R.string.noInternetConnection));
        mDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialogAndroid = mDialogBuilder.create();
        alertDialogAndroid.show();
    }

    /**
     * Shows only the first LOADED ad in list order, then returns. For example, states [FAILED,
     * LOADED, LOADED] show the second entry. If no ad is loaded, the splash is left instead.
     */
    protected void showLoadedAd() {
        for (Publicidad ad : ads) {
            if(ad.getState().equals(EstadoPublicidad.LOADED)) {
                switch (AdNetwork.valueOf(ad.getType())) {
                    case ADMOB:
                        admobAd.show(ad);
                        break;
                    case STARTAPP:
                        startAppAd.show(ad);
                        break;
                    case FACEBOOK:
                        facebookAd.show(ad);
                        break;
                    case APPNEXT:
                        appnextAd.show(ad);
                        break;
                }
                return;
            }
        }
        openMainActivity();
    }

    /**
     * Used by the cross-app close button to choose between showing an ad and leaving.
     */
    protected boolean hasLoadedAd(){
        for (Publicidad ad : ads) {
            if(ad.getState().equals(EstadoPublicidad.LOADED)) {
                return true;
            }
        }
        return false;
    }

    class ConfigLoadTask extends AsyncTask<String, String, ConfigurationApp> {

        private ConfigListener listener;

        @Override
        protected ConfigurationApp doInBackground(String... params) {
            try {
                Connection conn = Jsoup.connect(params[0]);
                conn.ignoreContentType(true);
                conn.timeout(10000);
                // The configuration JSON follows the marker in the response text
                String textResponse = conn.get().text().split("#WOLF#")[1];
                Type type = new TypeToken<ConfigurationApp>() {
                }.getType();
                Gson gson = new Gson();
                // Both fields are written on the background thread and read afterwards on the UI
                // thread in onPostExecute and in click handlers.
                configRaw = textResponse;
                config = gson.fromJson(textResponse, type);
                return config;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ConfigurationApp configurationApp) {
            super.onPostExecute(configurationApp);
            // The panel appears only for a non-null configuration with a non-empty package that
            // AppUtils.canPromote accepts.
            if(configurationApp != null && configurationApp.getCrossAppPackage().length() > 0 && AppUtils.canPromote(SplashActivity.this, configurationApp.getCrossAppPackage())){
                RelativeLayout crossApp = findViewById(R.id.layoutCrossApp);
                Button openCross = findViewById(R.id.buttonOpenCross);
                Button closeCross = findViewById(R.id.buttonCloseCross);
                ImageView imageCross = findViewById(R.id.imageViewImageCross);
                // config is the same object as configurationApp, because doInBackground returned
                // it.
                Picasso.with(getApplicationContext()).load(config.getCrossAppImage()).into(imageCross);
                openCross.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The package is marked as promoted before the store opens.
                        AppUtils.markPromoted(SplashActivity.this, config.getCrossAppPackage());
                        try {
                            // The market: URI is tried first; if no activity handles it,
                            // startActivity throws and the web store URL is used instead.
                            Uri uri = Uri.parse("market://details?id=" + config.getCrossAppPackage());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception exception){
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + config.getCrossAppPackage());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        // onResume reads this flag and forwards to MainActivity when the user
                        // returns.
                        openedStore = true;
                    }
                });
                closeCross.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing the panel shows a waiting loaded ad, if there is one; otherwise
                        // it leaves the splash.
                        if(hasLoadedAd()){
                            showLoadedAd();
                        }else {
                            openMainActivity();
                        }
                    }
                });
                crossApp.setVisibility(View.VISIBLE);
                crossAppShown = true;
            }
            // Called whether or not loading succeeded, and only after the panel is set up, so
            // crossAppShown already reflects it.
            listener.onConfigLoaded();
        }
    }

    /**
     * doInBackground only starts its own thread and returns at once. That thread sleeps for
     * params[0] milliseconds and then runs showLoadedAd on the UI thread; for example,
     * execute(3500) shows an ad about 3.5 seconds after the first load.
     */
    class DelayTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
           new Thread(new Runnable() {
               public void run() {
                   int sleep = params[0];
                   try {
                       Thread.sleep(sleep);
                   } catch (Exception e) {
                       // An interrupted sleep is only logged, and showLoadedAd still runs early.
                       e.printStackTrace();
                   }
                   SplashActivity.this.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           showLoadedAd();
                       }
                   });
               }
           }).start();
           return null;
        }
    }
    
}
