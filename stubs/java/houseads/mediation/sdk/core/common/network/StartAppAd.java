package houseads.mediation.sdk.core.common.network;

/** Stand-in for the house-ads SDK's StartApp ad (ad service, not rebuilt). */
public class StartAppAd extends BaseAd {
}
