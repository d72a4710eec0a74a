package houseads.mediation.sdk.core.common.network;

import android.app.Activity;

import com.lannoren.craft.theft.premium.entity.Publicidad;

import houseads.mediation.sdk.core.common.listener.AdListener;

/**
 * Stand-in for the house-ads SDK's full-screen ad (ad service, not rebuilt): loading reports the ad
 * initialized, then loaded; showing reports it shown, then closed, as the stand-in ad closes at
 * once.
 */
public abstract class BaseAd {
    public AdListener listener;

    public void load(Activity activity, Publicidad ad) {
        listener.onAdInitialized(ad);
        listener.onAdLoaded(ad);
    }

    public void show(Publicidad ad) {
        listener.onAdShown(ad);
        listener.onAdClosed(ad);
    }
}
