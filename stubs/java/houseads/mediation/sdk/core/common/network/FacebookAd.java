package houseads.mediation.sdk.core.common.network;

/** Stand-in for the house-ads SDK's Facebook ad (ad service, not rebuilt). */
public class FacebookAd extends BaseAd {
}
