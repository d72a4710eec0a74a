package houseads.mediation.sdk.core.common.listener;

import com.lannoren.craft.theft.premium.entity.Publicidad;

/** Stand-in for the house-ads SDK's ad callbacks (ad service, not rebuilt). */
public interface AdListener {
    void onAdClosed(Publicidad ad);

    void onAdFailed(Publicidad ad);

    void onAdCompleted(Publicidad ad);

    void onAdInitialized(Publicidad ad);

    void onAdExpired(Publicidad ad);

    void onAdLoaded(Publicidad ad);

    void onAdShown(Publicidad ad);

    void onAdOpened(Publicidad ad);

    void onAdClicked(Publicidad ad);

    void onAdImpression(Publicidad ad);

    void onAdLeftApplication(Publicidad ad);

    void onAdRewarded(Publicidad ad);
}
