package com.mediation.android.ads.core.listeners;

import com.lannoren.craft.theft.premium.entity.Publicidad;

/** Stand-in for the ad mediation SDK's callbacks (ad service, not rebuilt). */
public interface AdEventListener {
    void onBannerShowed(Publicidad ad);

    void onBannerOpened(Publicidad ad);

    void onBannerInit(Publicidad ad);

    void onBannerLoaded(Publicidad ad);

    void onBannerFailed(Publicidad ad);

    void onBannerClosed(Publicidad ad);

    void onInterstitialOpened(Publicidad ad);

    void onInterstitialClosed(Publicidad ad);

    void onInterstitialFailed(Publicidad ad);

    void onInterstitialInit(Publicidad ad);

    void onInterstitialLoaded(Publicidad ad);

    void onInterstitialShowed(Publicidad ad);
}
