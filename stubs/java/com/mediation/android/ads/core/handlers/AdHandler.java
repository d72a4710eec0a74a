package com.mediation.android.ads.core.handlers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lannoren.craft.theft.premium.entity.Publicidad;
import com.mediation.android.ads.core.listeners.AdEventListener;

/**
 * Stand-in for the ad mediation SDK's handler of one network (ad service, not rebuilt): loading
 * reports the ad initialized, then loaded; a banner is a plain TextView naming the network and the
 * ad; showing an interstitial reports it shown, then closed, as the stand-in closes at once.
 */
public abstract class AdHandler {
    public AdEventListener bannerListener;
    public AdEventListener interstitialListener;
    private Activity activity;

    public void loadBanner(Activity activity, Publicidad ad) {
        this.activity = activity;
        bannerListener.onBannerInit(ad);
        bannerListener.onBannerLoaded(ad);
    }

    public View getBannerView(Publicidad ad) {
        TextView banner = new TextView(activity);
        banner.setText(ad.getTipo() + " ad " + ad.getId());
        return banner;
    }

    public void loadInterstitial(Activity activity, Publicidad ad) {
        interstitialListener.onInterstitialInit(ad);
        interstitialListener.onInterstitialLoaded(ad);
    }

    public void showInterstitial(Publicidad ad) {
        interstitialListener.onInterstitialShowed(ad);
        interstitialListener.onInterstitialClosed(ad);
    }
}
