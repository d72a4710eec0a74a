package houseads.mediation.sdk.core.common.network;

/** Stand-in for the house-ads SDK's Admob ad (ad service, not rebuilt). */
public class AdmobAd extends BaseAd {
}
