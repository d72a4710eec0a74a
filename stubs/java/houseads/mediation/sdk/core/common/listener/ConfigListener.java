package houseads.mediation.sdk.core.common.listener;

/** Stand-in for the house-ads SDK's config callback (ad service, not rebuilt). */
public interface ConfigListener {
    void onConfigLoaded();
}
