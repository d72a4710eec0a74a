package houseads.mediation.sdk.core.common.network;

/** Stand-in for the house-ads SDK's Appnext ad (ad service, not rebuilt). */
public class AppnextAd extends BaseAd {
}
