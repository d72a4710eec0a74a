/*
 * Reads an app configuration passed as JSON in the launching intent and builds two ordered lists
 * of ads from it: banners as primary and interstitials as secondary. Each ad is then loaded
 * through a handler for its network. Handlers report progress back through the AdEventListener
 * callbacks, which record the ad's state in its list, and an ad reported as SHOWED is loaded
 * again. The display methods walk a list in order and use the first ad in the LOADED state, so
 * list order is the priority. A subclass must run initActivity before any ad method, because
 * initActivity creates the lists and handlers; it also wires the navigation drawer, whose items
 * forward the same JSON to other screens, share the app or ask for a rating.
 */
package com.lannoren.craft.theft.premium.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mediation.android.ads.core.handlers.AdHandler;
import com.mediation.android.ads.core.handlers.AdNetwork;
import com.mediation.android.ads.core.handlers.AdmobAdHandler;
import com.mediation.android.ads.core.handlers.AppnextAdHandler;
import com.mediation.android.ads.core.handlers.FacebookAdHandler;
import com.mediation.android.ads.core.handlers.StartAppAdHandler;
import com.mediation.android.ads.core.listeners.AdEventListener;
import com.lannoren.craft.theft.premium.R;
import com.lannoren.craft.theft.premium.entity.ConfigurationApp;
import com.lannoren.craft.theft.premium.entity.EstadoPublicidad;
import com.lannoren.craft.theft.premium.entity.Publicidad;
import com.ratingprompt.dialog.RatingDialog;
import com.ratingprompt.dialog.RatingDialogListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAdActivity extends AppCompatActivity implements AdEventListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Raw JSON taken from the APP_C_KEY extra and kept so navigation can pass the same
     * configuration on. It stays empty if the intent has no extras, and becomes null if the extras
     * lack the key.
     */
    protected String configJson = "";
    /**
     * Never null once initActivity has run: a parse failure or a null parse result falls back to a
     * default ConfigurationApp.
     */
    protected ConfigurationApp config;
    /**
     * Banner ads in the order chosen for appCid; this order is the display priority, and the
     * banner callbacks update each entry's state in place.
     */
    private List<Publicidad> primaryAds;
    /**
     * Banner ads keyed by id, used only to resolve the ids in an order array; a later ad with the
     * same id replaces an earlier one.
     */
    private Map<Integer, Publicidad> primaryAdsById;
    /**
     * Interstitial counterpart of primaryAds, filled by initSecondaryAds and updated by the
     * interstitial callbacks.
     */
    private List<Publicidad> secondaryAds;
    private Map<Integer, Publicidad> secondaryAdsById;
    protected Typeface appFont;
    protected RelativeLayout adContainer;
    /**
     * There is one handler field per network and role. Each load replaces the field, so it holds
     * the handler of the latest ad loaded for that network, and the display methods use that
     * handler.
     */
    protected AdHandler secondaryAdmobHandler;
    protected AdHandler secondaryStartAppHandler;
    protected AdHandler secondaryFacebookHandler;
    protected AdHandler primaryAdmobHandler;
    protected AdHandler primaryStartAppHandler;
    protected AdHandler primaryFacebookHandler;
    /**
     * Set to this activity in initActivity.
     */
    public AdEventListener adListener;
    protected AdHandler secondaryAppnextHandler;
    protected AdHandler primaryAppnextHandler;
    /**
     * Preference key whose false value stops the rating prompt; an unset key reads as true.
     */
    private String ratePreferenceKey = "app_rate";

    /**
     * The banner callbacks store the reported state on the ad and write it back into primaryAds;
     * displayLoadedPrimaryAd later looks for the LOADED state set here.
     */
    @Override
    public void onBannerShowed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.SHOWED);
        updatePrimaryAd(publicidad);
    }

    @Override
    public void onBannerOpened(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.OPENED);
        updatePrimaryAd(publicidad);
    }

    @Override
    public void onBannerInit(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.INIT);
        updatePrimaryAd(publicidad);
    }

    @Override
    public void onBannerLoaded(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.LOADED);
        updatePrimaryAd(publicidad);
    }

    /**
     * The interstitial callbacks mirror the banner ones but update secondaryAds, so
     * hasLoadedSecondaryAd and displayLoadedSecondaryAd see the new state.
     */
    @Override
    public void onInterstitialOpened(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.OPENED);
        updateSecondaryAd(publicidad);

    }

    @Override
    public void onInterstitialClosed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.CLOSED);
        updateSecondaryAd(publicidad);
    }

    /**
     * A FAILED ad stays in its list but is never picked for display, since only LOADED ads are
     * shown; nothing here requests it again.
     */
    @Override
    public void onInterstitialFailed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.FAILED);
        updateSecondaryAd(publicidad);
    }

    @Override
    public void onBannerFailed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.FAILED);
        updatePrimaryAd(publicidad);
    }

    @Override
    public void onInterstitialInit(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.INIT);
        updateSecondaryAd(publicidad);
    }

    @Override
    public void onBannerClosed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.CLOSED);
        updatePrimaryAd(publicidad);
    }

    @Override
    public void onInterstitialLoaded(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.LOADED);
        updateSecondaryAd(publicidad);
    }

    @Override
    public void onInterstitialShowed(Publicidad publicidad) {
        publicidad.setEstado(EstadoPublicidad.SHOWED);
        updateSecondaryAd(publicidad);

    }

    // A shown ad is loaded again so that it is ready for the next time
    private void updatePrimaryAd(Publicidad publicidad) {
        // The ad is found by equals, so the callback's object must match an entry of primaryAds;
        // set stores it back at that position and keeps the order.
        int indexOf = primaryAds.indexOf(publicidad);
        primaryAds.set(indexOf, publicidad);
        if (publicidad.getEstado().equals(EstadoPublicidad.SHOWED)) {
            loadPrimaryAd(publicidad);
        }
    }

    /**
     * Same bookkeeping as updatePrimaryAd, for interstitials; an interstitial reported as SHOWED
     * is requested again through loadSecondaryAd.
     */
    private void updateSecondaryAd(Publicidad publicidad) {
        int indexOf = secondaryAds.indexOf(publicidad);
        secondaryAds.set(indexOf, publicidad);
        if (publicidad.getEstado().equals(EstadoPublicidad.SHOWED)) {
            loadSecondaryAd(publicidad);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        if (id == R.id.nav_gallery_map) {
            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
            // The raw JSON is passed on under the same key, so the next activity's initActivity
            // parses the same configuration.
            myIntent.putExtra("APP_C_KEY", configJson);
            myIntent.putExtra("APP_MODE", "MODE_FILMS");
            startActivity(myIntent);
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the share_text string with the package name appended directly.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.nav_policy) {
            Intent myIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
            myIntent.putExtra("APP_C_KEY", configJson);
            startActivity(myIntent);

        } else if (id == R.id.nav_rate_me) {
            showRateDialog();
        }
        // The drawer is closed after every item, including ids with no branch above, and returning
        // true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A network name that matches no AdNetwork constant falls back to DUMMY, which has no case in
     * the switch, so that ad is never loaded and keeps the state it had.
     */
    protected void loadPrimaryAd(Publicidad ad) {
        AdNetwork advertisementType;
        try {
            advertisementType = AdNetwork.valueOf(ad.getTipo());
        } catch (IllegalArgumentException e) {
            advertisementType = AdNetwork.DUMMY;
        }
        switch (advertisementType) {
            case STARTAPP:
                // A fresh handler is made for each ad and registered for banner events, replacing
                // any earlier handler for this network.
                primaryStartAppHandler = new StartAppAdHandler();
                primaryStartAppHandler.bannerListener = this;
                primaryStartAppHandler.loadBanner(this, ad);
                break;
            case ADMOB:
                primaryAdmobHandler = new AdmobAdHandler();
                primaryAdmobHandler.bannerListener = this;
                primaryAdmobHandler.loadBanner(this, ad);
                break;
            case FACEBOOK:
                primaryFacebookHandler = new FacebookAdHandler();
                primaryFacebookHandler.bannerListener = this;
                primaryFacebookHandler.loadBanner(this, ad);
                break;
            case APPNEXT:
                primaryAppnextHandler = new AppnextAdHandler();
                primaryAppnextHandler.bannerListener = this;
                primaryAppnextHandler.loadBanner(this, ad);
                break;
        }
    }

    /**
     * Interstitial version of loadPrimaryAd, with the same name lookup and DUMMY fallback; here
     * the handler is registered as interstitial listener and loadInterstitial is called.
     */
    protected void loadSecondaryAd(Publicidad secondaryAd) {
        AdNetwork advertisementType;
        try {
            advertisementType = AdNetwork.valueOf(secondaryAd.getTipo());
        } catch (IllegalArgumentException e) {
            advertisementType = AdNetwork.DUMMY;
        }
        switch (advertisementType) {
            case STARTAPP:
                secondaryStartAppHandler = new StartAppAdHandler();
                secondaryStartAppHandler.interstitialListener = this;
                secondaryStartAppHandler.loadInterstitial(this, secondaryAd);
                break;
            case ADMOB:
                secondaryAdmobHandler = new AdmobAdHandler();
                secondaryAdmobHandler.interstitialListener = this;
                secondaryAdmobHandler.loadInterstitial(this, secondaryAd);
                break;
            case FACEBOOK:
                secondaryFacebookHandler = new FacebookAdHandler();
                secondaryFacebookHandler.interstitialListener = this;
                secondaryFacebookHandler.loadInterstitial(this, secondaryAd);
                break;
            case APPNEXT:
                secondaryAppnextHandler = new AppnextAdHandler();
                secondaryAppnextHandler.interstitialListener = this;
                secondaryAppnextHandler.loadInterstitial(this, secondaryAd);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On a layout without drawer_layout, findViewById returns null and the call throws, which
        // falls through to the default back handling.
        try {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    protected void startDelayedAdShow() {
        // The 3500 ms wait lets the banner loads started in initActivity finish. If none is LOADED
        // by then, nothing is shown and this path makes no later attempt.
        new DelayedAdTask().execute(3500);
    }

    // Waits the given milliseconds on a worker thread, then shows a loaded primary ad on the UI thread
    class DelayedAdTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... params) {
            final int delayMillis = params[0];
            // The sleep runs on a separate plain thread, so doInBackground returns at once and the
            // AsyncTask finishes without waiting.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Views may only be added on the UI thread, hence the hop back before
                    // displayLoadedPrimaryAd.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseAdActivity.this.displayLoadedPrimaryAd();
                        }
                    });
                }
            }).start();
            return null;
        }
    }

    /**
     * Scans primaryAds in priority order, adds the view of the first LOADED banner to adContainer
     * and returns that ad, or returns null if none is loaded. For example, the order [A FAILED, B
     * LOADED, C LOADED] shows B only.
     */
    protected Publicidad displayLoadedPrimaryAd() {
        for (final Publicidad ad : primaryAds) {
            if (ad.getEstado().equals(EstadoPublicidad.LOADED)) {
                AdNetwork type = AdNetwork.valueOf(ad.getTipo());
                switch (type) {
                    case ADMOB:
                        adContainer.addView(primaryAdmobHandler.getBannerView(ad));
                        return ad;
                    case APPNEXT:
                        adContainer.addView(primaryAppnextHandler.getBannerView(ad));
                        return ad;
                    case FACEBOOK:
                        adContainer.addView(primaryFacebookHandler.getBannerView(ad));
                        return ad;
                    case STARTAPP:
                        adContainer.addView(primaryStartAppHandler.getBannerView(ad));
                        return ad;
                    // DUMMY lands here and ends the scan with null, even if a later ad is loaded.
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    /**
     * Same scan for interstitials: the first LOADED ad is shown full screen by its network's
     * handler and returned. Null means nothing was ready, which a caller can check beforehand with
     * hasLoadedSecondaryAd.
     */
    protected Publicidad displayLoadedSecondaryAd() {
        for (final Publicidad ad : secondaryAds) {
            if (ad.getEstado().equals(EstadoPublicidad.LOADED)) {
                AdNetwork type = AdNetwork.valueOf(ad.getTipo());
                switch (type) {
                    case ADMOB:
                        secondaryAdmobHandler.showInterstitial(ad);
                        return ad;
                    case APPNEXT:
                        secondaryAppnextHandler.showInterstitial(ad);
                        return ad;
                    case FACEBOOK:
                        secondaryFacebookHandler.showInterstitial(ad);
                        return ad;
                    case STARTAPP:
                        secondaryStartAppHandler.showInterstitial(ad);
                        return ad;
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    /**
     * Calls AppCompatActivity.onCreate itself, so a subclass's onCreate should call this instead
     * of super.onCreate, or onCreate would run twice. appCid selects which ad order from the
     * configuration is used.
     */
    protected void initActivity(Bundle savedInstanceState, int layoutId, int appCid) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        adListener = this;
        // font.ttf must exist in assets; createFromAsset sits outside any try, so a missing font
        // stops initActivity here.
        appFont = Typeface.createFromAsset(this.getAssets(), "font.ttf");
        // adContainer is the view with id ad, which displayLoadedPrimaryAd fills.
        adContainer = findViewById(R.id.ad);
        try {
            // The toolbar and drawer setup is optional: on a layout lacking these views the
            // exception is swallowed and the rest of the setup still runs.
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            toggle.syncState();
            final NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
        } catch (Exception ex) {
        }
        /**
         * ADS
         */
        try {
            Gson gson = new Gson();
            Type confType = new TypeToken<ConfigurationApp>() {
            }.getType();
            // If the intent has no extras, getExtras returns null, and the resulting exception
            // selects the default configuration below. A missing key gives a null string, which
            // Gson turns into a null result.
            configJson = getIntent().getExtras().getString("APP_C_KEY");
            config = gson.fromJson(configJson, confType);
        } catch (Exception exception) {
            config = new ConfigurationApp();
        }
        // Catches the null result that Gson returns for a null or empty JSON string.
        if (config == null) {
            config = new ConfigurationApp();
        }
        try {
            // Interstitials are set up and loaded before banners; each block has its own try, so a
            // failure in one does not stop the other.
            initSecondaryAds(appCid);
            for (final Publicidad ad : secondaryAds) {
                loadSecondaryAd(ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            initPrimaryAds(appCid);
            for (final Publicidad ad : primaryAds) {
                loadPrimaryAd(ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a rating prompt unless the app_rate preference has been set to false; the preference
     * file is named after the app_name string.
     */
    protected void showRateDialog() {
        final SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        final boolean doRate = sp.getBoolean(ratePreferenceKey, true);
        if (doRate) {
            // API 23 and up use the RatingDialog library; older versions get a plain AlertDialog
            // with a store link.
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    final RatingDialog.Builder ratingDialog = new RatingDialog.Builder(getPackageName(), getString(R.string.app_name));
                    ratingDialog.setContactEmail(getString(R.string.email_contact));
                    ratingDialog.setHeaderColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    ratingDialog.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
                    ratingDialog.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
                    ratingDialog.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    ratingDialog.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    ratingDialog.setCancelable(true);
                    ratingDialog.setIcon(R.drawable.ic_launcher);
                    ratingDialog.setListener(new RatingDialogListener() {
                        @Override
                        public void onRatingResult(Outcome reason, float rating) {
                            // Only the outcome where a high rating led to Google Play turns the
                            // prompt off; any other outcome leaves it to show again on the next
                            // call.
                            if (reason.equals(Outcome.HIGH_RATING_WENT_TO_GOOGLE_PLAY)) {
                                editor.putBoolean(ratePreferenceKey, false);
                                editor.apply();
                            }
                        }

                        // The listener type requires Parcelable methods; this one reports no
                        // special contents and writes no fields.
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel parcel, int flags) {
                        }
                    });
                    // Shown through the platform fragment manager. Any exception while building or
                    // showing is only logged, and then no prompt appears.
                    ratingDialog.build().show(getFragmentManager(), "plain-dialog");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                // The dialog cannot be cancelled, so the user must pick a button. The negative
                // button only dismisses it and leaves the preference true, so the prompt returns
                // on the next call.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.voteAppTitle))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.voteAppDontShow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // commit writes the preference synchronously before the app leaves
                                // for the store.
                                editor.putBoolean(ratePreferenceKey, false);
                                editor.commit();
                                try {
                                    // The market URI needs a store app; if startActivity throws
                                    // because nothing handles it, the https Play Store page is
                                    // opened instead.
                                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(myAppLinkToMarket);
                                } catch (Exception exception) {
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(myAppLinkToMarket);
                                }
                            }
                        }).create();
                dialog.show();
            }
        }
    }

    // Falls back to the first ad order when appCid has no order of its own
    private void initSecondaryAds(int appCid) {
        // Both collections are recreated before the try, so secondaryAds is never null after this
        // call. It is empty or partial if reading the configuration throws part way.
        secondaryAdsById = new HashMap<Integer, Publicidad>();
        secondaryAds = new ArrayList<Publicidad>();
        try {
            for (final Publicidad ad : config.getInterstitialAds()) {
                secondaryAdsById.put(ad.getId(), ad);
            }
            // Example: with two orders and appCid 5, order 0 is used. A negative appCid throws
            // inside the try and leaves the list empty.
            if (appCid >= config.getInterstitialOrders().length) {
                appCid = 0;
            }
            for (final int ad : config.getInterstitialOrders()[appCid]) {
                // Ids in the order that have no matching ad are skipped.
                if (secondaryAdsById.containsKey(ad)) {
                    // An id listed twice in the order adds the same ad object twice.
                    secondaryAds.add(secondaryAdsById.get(ad));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Banner counterpart of initSecondaryAds, with the same fallback to order 0 and skipping of
     * unknown ids; unlike it, failures are logged. For instance, banner ads with ids 1 and 2 and
     * the order [2, 7, 1] give primaryAds [ad 2, ad 1].
     */
    private void initPrimaryAds(int appCid) {
        primaryAdsById = new HashMap<Integer, Publicidad>();
        primaryAds = new ArrayList<Publicidad>();
        try {
            for (final Publicidad ad : config.getBannerAds()) {
                primaryAdsById.put(ad.getId(), ad);
            }
            if (appCid >= config.getBannerOrders().length) {
                appCid = 0;
            }
            for (final int ad : config.getBannerOrders()[appCid]) {
                if (primaryAdsById.containsKey(ad)) {
                    primaryAds.add(primaryAdsById.get(ad));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a caller test whether displayLoadedSecondaryAd would show something; returns true as
     * soon as any interstitial is in the LOADED state.
     */
    protected boolean hasLoadedSecondaryAd() {
        for (final Publicidad ad : secondaryAds) {
            if (ad.getEstado().equals(EstadoPublicidad.LOADED)) {
                return true;
            }
        }
        return false;

    }
}
